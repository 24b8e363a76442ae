package so.kernel.client.lookup.util;

import javax.swing.table.TableModel;
import so.kernel.client.lookup.Restrict;

/**
 * A LookupTable whose rows are sorted by one column of the table (Comparable values of one class
 * in their own order, others by text; nulls first).
 */
public class LookupSlowTable extends LookupTable {

    public LookupSlowTable(TableModel table, Restrict restrict, int sortColumn) {
        super(table, restrict, sortColumn);
    }
}
