package so.kernel.core.exceptions;

/**
 * No server or broker is available right now.
 */
public class ServerTemporaryOutException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerTemporaryOutException() {
        super("No connection to the server at the moment");
    }
}
