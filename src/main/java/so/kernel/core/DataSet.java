package so.kernel.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named fields and nested sets of a document. Events fired on a set go to the rules of the
 * document the set (or its outermost parent) belongs to; a set of no document drops them.
 */
public class DataSet extends Data {

    private static final long serialVersionUID = 1L;
    private final Map<String, Data> elements = new LinkedHashMap<String, Data>();
    transient Document document;

    public DataSet() {
        super();
    }

    public DataSet(String name) {
        super(name);
    }

    /** Adds (or returns the existing) field of that name. */
    public DataField add(String name) {
        Data d = elements.get(name);
        if (d instanceof DataField) {
            return (DataField) d;
        }
        DataField field = new DataField(name);
        add(field);
        return field;
    }

    /** Adds a field or a nested set under its name. */
    public <D extends Data> D add(D data) {
        data.parent = this;
        elements.put(data.getName(), data);
        return data;
    }

    /** The element of that name; a dotted name ("address.city") walks nested sets. */
    public Data get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return elements.get(name);
        }
        Data d = elements.get(name.substring(0, dot));
        return d instanceof DataSet ? ((DataSet) d).get(name.substring(dot + 1)) : null;
    }

    public DataField getField(String name) {
        Data d = get(name);
        return d instanceof DataField ? (DataField) d : null;
    }

    public List<String> getNames() {
        return new ArrayList<String>(elements.keySet());
    }

    /** The contents by name, nested sets as their own maps. */
    @Override
    public Object getContent() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Data> e : elements.entrySet()) {
            map.put(e.getKey(), e.getValue().getContent());
        }
        return map;
    }

    public Document getDocument() {
        DataSet s = this;
        while (s.document == null && s.getParent() != null) {
            s = s.getParent();
        }
        return s.document;
    }

    /** Hands the event to the rules registered for it in the document. */
    public void fire(KernelEvent event) {
        Document d = getDocument();
        if (d != null) {
            d.fire(event, this);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(getContent());
    }
}
