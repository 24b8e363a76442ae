package so.kernel.client.swing.model;

import javax.swing.table.TableModel;
import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.util.LookupTableModel;
import so.swing.model.HiddenComboBoxSorter;

/**
 * Common base of the table-view combo box models: the lookup model's columns of a table, sorted on
 * the shown column (the lookup model's sort column, or the first one). The elements are the shown
 * column's values; the table side gives the whole row for the popup table and the tooltip.
 */
public abstract class ComboBoxTableViewModel extends HiddenComboBoxSorter {

    protected ComboBoxTableViewModel(TableModel table, KLookupModel lookupModel) {
        this(new LookupTableModel(table, lookupModel), lookupModel);
    }

    private ComboBoxTableViewModel(LookupTableModel columns, KLookupModel lookupModel) {
        super(Math.max(0, columns.findColumn(lookupModel.getSortColumnName())), columns);
    }
}
