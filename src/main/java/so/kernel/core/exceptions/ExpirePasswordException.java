package so.kernel.core.exceptions;

import java.rmi.RemoteException;
import so.kernel.core.BrokerHandler;

/**
 * Thrown by the server's login when the password is close to expiry (a usable broker comes along)
 * or has expired (the password must be changed first, with the wildcard).
 */
public class ExpirePasswordException extends RemoteException {

    private static final long serialVersionUID = 1L;
    private final boolean expired;
    private final byte[] wildcard;
    private final BrokerHandler handler;
    private final int daysToExpire;

    public ExpirePasswordException(boolean expired, byte[] wildcard, BrokerHandler handler, int daysToExpire) {
        super(expired ? "Password expired" : "Password expires in " + daysToExpire + " days");
        this.expired = expired;
        this.wildcard = wildcard;
        this.handler = handler;
        this.daysToExpire = daysToExpire;
    }

    public boolean isExpired() {
        return expired;
    }

    public byte[] getWildcard() {
        return wildcard;
    }

    public BrokerHandler getHandler() {
        return handler;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }
}
