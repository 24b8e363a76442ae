package so.kernel.core;

import java.util.Objects;

/**
 * One value of a document. Facets show its content and write edits back with tryToSetContent;
 * listeners hear "content" when it changes.
 */
public class DataField extends Data {

    private static final long serialVersionUID = 1L;
    private boolean editable = true;

    protected DataField() {
        super();
    }

    public DataField(String name) {
        super(name);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Sets the content unless the field is not editable. Returns true when the field now holds
     * the value.
     */
    public boolean tryToSetContent(Object value) {
        if (!editable) {
            return Objects.equals(content, value);
        }
        Object old = content;
        content = value;
        if (!Objects.equals(old, value)) {
            firePropertyChange("content", old, value);
        }
        return true;
    }
}
