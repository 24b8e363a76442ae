/*
 * Links an ordered list of lookup fields so that each field is filtered by equality on the values
 * chosen in the fields before it. init builds the whole chain at once from the current values.
 * select rebuilds only the restriction of the field right after the one just changed. A field with
 * an empty value makes every later field deny all rows.
 */
package so.kernel.client.lookup;

import java.util.List;

import so.kernel.client.lookup.RestrictedLookupChain.Field;

public class SimpleController implements Controller {

    private final String[] lookupId;
    private final String[] columns;

    /**
     * lookupId is kept as passed, and columns is copied, with null becoming an empty array. Index
     * i of both arrays belongs to field i.
     */
    public SimpleController(String[] lookupId, String[] columns) {
        this.lookupId = lookupId;
        String[] cs = null;
        if (columns != null) {
            cs = new String[columns.length];
            System.arraycopy(columns, 0, cs, 0, columns.length);
        } else {
            cs = new String[0];
        }
        this.columns = cs;
    }

    private boolean isEmptyValue(Object val) {
        // Empty means null or a String made only of whitespace. Other types are never empty.
        return (val == null || (val instanceof String && val.toString().trim().length() == 0));
    }

    @Override
    public void init(List<Field> fields) {
        if (fields.isEmpty()) {
            return;
        }

        Restrict prevRestrict = null;
        Object prevVal = null;
        boolean empty = false;
        // Trace with values "x", "", "z": field 1 gets column 0 EQ "x" and makes empty true. Field
        // 2 then skips the value step and is set to all-deny.
        for (int i=0; i<fields.size(); i++) {
            Field field = fields.get(i);
            field.setLookupId(lookupId[i]);
            if (!empty) {
                Object val = field.getDataValue();
                if (i > 0) {
                    // Each new restriction wraps the previous one, so field i requires equality on
                    // columns 0 to i-1.
                    Restrict restrict = ColumnRestrictFactory.create(prevRestrict, columns[i-1], Comparison.EQ, prevVal);
                    field.setRestrict(restrict);
                    prevRestrict = restrict;
                }
                prevVal = val;
                empty = isEmptyValue(val);
                if (empty && i > 0) {
                    // The field keeps the restrict of the fields before it; its own empty value
                    // denies only the fields after it.
                    continue;
                }
            }
            if (empty) {
                //if it is not first column, set 'all deny' restrict. 
                if (i > 0) {
                    field.setRestrict(AllDenyRestrict.getInstance());
                } else {
                    // When the first field's value is empty, its restriction is cleared, and every
                    // later field is set to all-deny.
                    field.setRestrict(null);
                }
            }
        }
    }

    @Override
    public void select(Field field, List<Field> previous, List<Field> theRest) {
        int index = field.getIndex();
        // The selected field's index must equal the number of fields before it.
        if (previous.size() != index) {
            throw new IllegalStateException("Alert: Incorrect index");
        }
        if (theRest.isEmpty()) {
            return;
        }

        Restrict nextRestrict = null;
        Object val = field.getDataValue();
        // Only the next field is updated. Fields further on keep their current restrictions until
        // they are selected in turn.
        if (isEmptyValue(val)) {
            nextRestrict = AllDenyRestrict.getInstance();
        } else {
            // The new restriction wraps the selected field's own restriction, so the conditions
            // build up along the chain.
            nextRestrict = ColumnRestrictFactory.create(field.getRestrict(), columns[index], Comparison.EQ, val);
        }

        Field nextField = theRest.get(0);
        nextField.setRestrict(nextRestrict);
    }

}
