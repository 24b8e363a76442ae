package so.kernel.core.ht;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of a historized table. It has no rows until the object is ready, and tells its
 * listeners when the object becomes ready. Values are read under the object's read lock.
 */
public class DefaultHistorizeModel extends AbstractTableModel {

    private final HTObject object;

    /**
     * The second argument is not used (callers pass null).
     */
    public DefaultHistorizeModel(HTObject object, Object second) {
        this.object = object;
        object.addTask(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
    }

    public int getRowCount() {
        return object.isReady() ? object.getRowCount() : 0;
    }

    public int getColumnCount() {
        return object.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return object.getColumnName(column);
    }

    public Object getValueAt(final int row, final int column) {
        final Object[] value = new Object[1];
        object.runReaderTask(new Runnable() {
            public void run() {
                value[0] = object.getValueAt(row, column);
            }
        });
        return value[0];
    }
}
