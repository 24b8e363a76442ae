package so.kernel.client.swing.model;

import javax.swing.table.TableModel;
import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.Restrict;
import so.kernel.client.lookup.util.LookupTable;
import so.kernel.client.lookup.util.LookupTableModel;

/**
 * Common base of the restrict combo box models: the lookup model's columns of the rows of a table
 * that a restrict allows (null allows all). A new restrict, or a change of the table, refreshes
 * the rows and tells the listeners.
 */
public abstract class AbstractRestrictComboBoxModel extends LookupTableModel {

    private final LookupTable rows;
    private final int shownColumn;

    protected AbstractRestrictComboBoxModel(TableModel table, KLookupModel lookupModel, Restrict restrict) {
        this(new LookupTable(table, restrict), lookupModel);
    }

    private AbstractRestrictComboBoxModel(LookupTable rows, KLookupModel lookupModel) {
        super(rows, lookupModel);
        this.rows = rows;
        this.shownColumn = Math.max(0, findColumn(lookupModel.getSortColumnName()));
    }

    /**
     * Column whose values a combo box shows: the lookup model's sort column, or the first one.
     */
    public int getShownColumn() {
        return shownColumn;
    }

    public void setRestrict(Restrict restrict) {
        rows.setRestrict(restrict);
    }
}
