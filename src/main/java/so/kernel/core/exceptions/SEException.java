package so.kernel.core.exceptions;

import java.rmi.RemoteException;

/**
 * Thrown by the server's login when a further sign-in step is needed; the message is the step's
 * result and the wildcard its token.
 */
public class SEException extends RemoteException {

    private static final long serialVersionUID = 1L;
    private final byte[] wildcard;

    public SEException(String message, byte[] wildcard) {
        super(message);
        this.wildcard = wildcard;
    }

    public byte[] getWildcard() {
        return wildcard;
    }
}
