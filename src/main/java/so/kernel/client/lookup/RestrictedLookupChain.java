package so.kernel.client.lookup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import so.kernel.client.lookup.util.LookupSlowTable;
import so.kernel.client.lookup.util.LookupTable;

import so.kernel.core.Data;

/**
 * Chain of dependent lookups: an ordered list of fields, each offering the lookup table named by
 * its lookup id, whose rows are filtered by the field's restrict. The Controller sets the
 * restricts: init when the chain starts (the first init(Field)), select when a field's value is
 * chosen.
 */
public class RestrictedLookupChain {

    private final Controller controller;
    private final Map<String, ? extends TableModel> lookups;
    private final List<Field> fields = new ArrayList<Field>();
    private boolean started = false;

    /**
     * lookups holds the source table of each lookup id the controller gives the fields.
     */
    public RestrictedLookupChain(Controller controller, Map<String, ? extends TableModel> lookups) {
        this.controller = controller;
        this.lookups = lookups;
    }

    /**
     * Appends a field holding the given data; its index is its position in the chain. Once the
     * chain has started, a value chosen for the data (its content changes) is a select.
     */
    public Field addField(Data data) {
        final Field field = new Field(fields.size(), data);
        fields.add(field);
        data.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (started && "content".equals(e.getPropertyName())) {
                    select(field);
                }
            }
        });
        return field;
    }

    public RestrictedLookupChain.Field getField(int index) {
        return fields.get(index);
    }

    /**
     * Starts the chain on the first call (the controller's init over all fields), then returns
     * the field's data.
     */
    public Data init(RestrictedLookupChain.Field field) {
        if (!started) {
            started = true;
            controller.init(Collections.unmodifiableList(fields));
        }
        return field.data;
    }

    /**
     * Tells the controller that the field's value was chosen, with the fields before and after it.
     */
    public void select(RestrictedLookupChain.Field field) {
        int index = field.getIndex();
        controller.select(field, fields.subList(0, index), fields.subList(index + 1, fields.size()));
    }

    public class Field {
        private final int index;
        private final Data data;
        private String lookupId;
        private Restrict restrict;
        /** Lookups handed out, refiltered on a new restrict. */
        private final List<LookupTable> restrictedLookups = new ArrayList<LookupTable>();

        private Field(int index, Data data) {
            this.index = index;
            this.data = data;
        }

        public int getIndex() {
            return index;
        }

        public Object getDataValue() {
            return data.getContent();
        }

        public String getLookupId() {
            return lookupId;
        }

        /**
         * The source table of the field's lookup id (all rows, unrestricted).
         */
        public TableModel getLookup() {
            return lookups.get(lookupId);
        }

        public void setLookupId(String lookupId) {
            this.lookupId = lookupId;
        }

        public Restrict getRestrict() {
            return restrict;
        }

        public void setRestrict(Restrict restrict) {
            this.restrict = restrict;
            for (LookupTable table : restrictedLookups) {
                table.setRestrict(restrict);
            }
        }

        /**
         * The rows of the field's lookup that its restrict allows; it follows later restricts.
         * Without a lookup table for the id the data is fixed.
         */
        public Object getRestrictedLookup() {
            LookupTable table = new LookupTable(getLookup(), restrict);
            restrictedLookups.add(table);
            return table;
        }

        /**
         * As getRestrictedLookup, sorted on the lookup table's column sortColumn.
         */
        public Object getSortedRestrictedLookup(int sortColumn) {
            LookupTable table = new LookupSlowTable(getLookup(), restrict, sortColumn);
            restrictedLookups.add(table);
            return table;
        }
    }
}
