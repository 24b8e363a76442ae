package so.kernel.client.lookup.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import so.kernel.client.lookup.Restrict;
import so.kernel.client.lookup.Row;

/**
 * The rows of a lookup table that a restrict allows (a null restrict allows all), with all the
 * table's columns. The restrict reads a row's values by column name. Without a table the lookup
 * has fixed data: nothing to choose from, the field keeps its own value.
 */
@SuppressWarnings("unchecked")
public class LookupTable extends AbstractTableModel implements TableModelListener {

    private final TableModel table;
    private Restrict restrict;
    /** Column the rows are sorted by, -1 for the table's order. */
    private final int sortColumn;
    /** Rows of the table that pass the restrict. */
    private List<Integer> rows = new ArrayList<Integer>();

    public LookupTable(TableModel table, Restrict restrict) {
        this(table, restrict, -1);
    }

    protected LookupTable(TableModel table, Restrict restrict, int sortColumn) {
        this.table = table;
        this.restrict = restrict;
        this.sortColumn = sortColumn;
        if (table != null) {
            filter();
            table.addTableModelListener(this);
        }
    }

    public boolean isFixedData() {
        return table == null;
    }

    /**
     * Filters the table again with the restrict; tables built on it follow.
     */
    public void setRestrict(Restrict restrict) {
        this.restrict = restrict;
        tableChanged(null);
    }

    public void tableChanged(TableModelEvent e) {
        if (table != null) {
            filter();
        }
        fireTableDataChanged();
    }

    private void filter() {
        List<Integer> allowed = new ArrayList<Integer>();
        for (int i = 0; i < table.getRowCount(); i++) {
            final int row = i;
            Row r = new Row() {

                public Object get(String columnName) {
                    int column = LookupTableModel.columnOf(table, columnName);
                    return column < 0 ? null : table.getValueAt(row, column);
                }
            };
            if (restrict == null || restrict.allow(r)) {
                allowed.add(i);
            }
        }
        if (sortColumn >= 0) {
            // Comparable values in their own order, others by text; nulls first.
            allowed.sort(new Comparator<Integer>() {
                public int compare(Integer r1, Integer r2) {
                    Object a = table.getValueAt(r1, sortColumn);
                    Object b = table.getValueAt(r2, sortColumn);
                    if (a == null || b == null) {
                        return a == b ? 0 : a == null ? -1 : 1;
                    }
                    return a instanceof Comparable && a.getClass() == b.getClass()
                            ? ((Comparable<Object>) a).compareTo(b) : a.toString().compareTo(b.toString());
                }
            });
        }
        rows = allowed;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return table == null ? 0 : table.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return table.getColumnName(column);
    }

    public Object getValueAt(int row, int column) {
        return table.getValueAt(rows.get(row), column);
    }
}
