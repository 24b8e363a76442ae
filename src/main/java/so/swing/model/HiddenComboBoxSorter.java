package so.swing.model;

import java.util.Arrays;
import java.util.Comparator;
import javax.swing.ComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Combo box view of a table: the elements are the values of one column (the shown column), kept
 * sorted by their lower-cased text; the other columns stay hidden in the combo box but can be read
 * through the TableModel side of this view, row by row in the same sorted order. Every change of
 * the table rebuilds the order. The selected item is kept as it is.
 */
public class HiddenComboBoxSorter implements ComboBoxModel, TableModel, TableModelListener, Sorter {

    private final int shownColumn;
    private final TableModel model;
    private final EventListenerList listeners = new EventListenerList();
    /** View row to model row. */
    private Integer[] order = new Integer[0];
    private Object selected;

    public HiddenComboBoxSorter(int shownColumn, TableModel model) {
        this.shownColumn = shownColumn;
        this.model = model;
        sort();
        model.addTableModelListener(this);
    }

    private static String key(Object value) {
        return value == null ? "" : value.toString().toLowerCase();
    }

    private void sort() {
        Integer[] rows = new Integer[model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        String[] keys = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            keys[i] = key(model.getValueAt(i, shownColumn));
        }
        Arrays.sort(rows, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return keys[a].compareTo(keys[b]);
            }
        });
        order = rows;
    }

    /**
     * Column of the table whose values are the combo box's elements.
     */
    public int getShownColumn() {
        return shownColumn;
    }

    public void tableChanged(TableModelEvent e) {
        sort();
        for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
            l.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
        }
        TableModelEvent event = new TableModelEvent(this);
        for (TableModelListener l : listeners.getListeners(TableModelListener.class)) {
            l.tableChanged(event);
        }
    }

    public int getSize() {
        return order.length;
    }

    public Object getElementAt(int index) {
        return index < 0 || index >= order.length ? null : model.getValueAt(order[index], shownColumn);
    }

    public void setSelectedItem(Object item) {
        if (item == null ? selected != null : !item.equals(selected)) {
            selected = item;
            for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                l.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1));
            }
        }
    }

    public Object getSelectedItem() {
        return selected;
    }

    public void addListDataListener(ListDataListener l) {
        listeners.add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        listeners.remove(ListDataListener.class, l);
    }

    public int getRowCount() {
        return order.length;
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(order[row], column);
    }

    public void setValueAt(Object value, int row, int column) {
    }

    public void addTableModelListener(TableModelListener l) {
        listeners.add(TableModelListener.class, l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listeners.remove(TableModelListener.class, l);
    }
}
