package so.kernel.core.exceptions;

import java.rmi.RemoteException;

/**
 * The server is shutting down and refuses the call.
 */
public class ShutdownException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public ShutdownException(String message) {
        super(message);
    }
}
