package so.kernel.core.ht;

/**
 * A historized table: rows of values in named columns, possibly loaded in the background and kept
 * sorted on one column. Readers run their work as tasks under the object's read lock; a task added
 * with addTask runs once the data is ready.
 */
public abstract class HTObject {

    public HTObject() {
    }

    /** Column the rows are sorted on, -1 for none. */
    public abstract int getSortedColumn();

    public abstract int getColumnCount();

    public abstract String getColumnName(int column);

    public abstract int getRowCount();

    public abstract Object getValueAt(int row, int column);

    /** Row holding the value in the column, or -1. */
    protected abstract int indexOfImpl(Object value, int column);

    /** Row where the value would be inserted in the column's order. */
    protected abstract int whereInsertImpl(Object value, int column);

    /** Is the data loaded? */
    public abstract boolean isReady();

    /** Runs the task once the data is ready. */
    public abstract void addTask(Runnable task);

    /** Runs the task now under the read lock. */
    public abstract void runReaderTask(Runnable task);

    /** Queues the task to run under the read lock; false if it was refused. */
    public abstract boolean addReaderTask(Runnable task);
}
