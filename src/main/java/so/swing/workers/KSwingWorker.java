package so.swing.workers;

/**
 * A background job run by WorkTask off the event thread. construct() returns the job's result;
 * an exception it throws becomes the result.
 */
public abstract class KSwingWorker {

    protected KSwingWorker() {
    }

    public abstract Object construct() throws Exception;
}
