package so.util;

/**
 * Readers/writer lock: many readers or one writer. The writer thread may re-enter as writer or as
 * reader; a reader may not become the writer.
 */
public class Mutex {

    private int readers = 0;
    private Thread writer = null;
    private int writerHolds = 0;
    private int writerReads = 0;

    public synchronized void enterReader() {
        if (writer == Thread.currentThread()) {
            writerReads++;
            return;
        }
        while (writer != null) {
            waitQuietly();
        }
        readers++;
    }

    public synchronized void leaveReader() {
        if (writer == Thread.currentThread() && writerReads > 0) {
            writerReads--;
            return;
        }
        if (readers > 0) {
            readers--;
        }
        notifyAll();
    }

    public synchronized void enterWriter() {
        Thread me = Thread.currentThread();
        if (writer == me) {
            writerHolds++;
            return;
        }
        while (writer != null || readers > 0) {
            waitQuietly();
        }
        writer = me;
        writerHolds = 1;
    }

    public synchronized void leaveWriter() {
        if (writer != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Not the writer");
        }
        if (--writerHolds == 0) {
            writer = null;
            writerReads = 0;
            notifyAll();
        }
    }

    private void waitQuietly() {
        try {
            wait();
        } catch (InterruptedException e) {
        }
    }
}
