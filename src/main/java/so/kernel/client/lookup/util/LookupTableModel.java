package so.kernel.client.lookup.util;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import so.kernel.client.KLookupModel;

/**
 * The columns of a lookup model taken from a table, by column name: column i is the table's column
 * named lookupModel.getColumnName(i) (all null when the table has no such column). Rows are the
 * table's rows; a change of the table is passed on.
 */
public class LookupTableModel extends AbstractTableModel implements TableModelListener {

    private final TableModel table;
    private final KLookupModel lookupModel;
    private int[] columns;

    public LookupTableModel(TableModel table, KLookupModel lookupModel) {
        this.table = table;
        this.lookupModel = lookupModel;
        mapColumns();
        table.addTableModelListener(this);
    }

    /**
     * Index of the table's column with the name, or -1.
     */
    static int columnOf(TableModel table, String name) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void mapColumns() {
        columns = new int[lookupModel.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columnOf(table, lookupModel.getColumnName(i));
        }
    }

    public void tableChanged(TableModelEvent e) {
        mapColumns();
        fireTableDataChanged();
    }

    public int getRowCount() {
        return table.getRowCount();
    }

    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return lookupModel.getColumnName(column);
    }

    public Object getValueAt(int row, int column) {
        return columns[column] < 0 ? null : table.getValueAt(row, columns[column]);
    }
}
