/*
 * Abstract client side of the server connection: subclasses report connection and login state and
 * the user name, and implement server calls that can fail with RemoteException or
 * ServerTemporaryOutException.
 */
package so.kernel.core;

import java.rmi.RemoteException;
import java.util.Locale;
import so.kernel.core.exceptions.ServerTemporaryOutException;

public abstract class ConnectionToServer {

    public ConnectionToServer() {
    }

    public abstract boolean isConnected();

    public abstract boolean isLogin();

    public abstract String getUserName();

    public abstract byte[] getUserBiometricsInfo(int finger) throws RemoteException, ServerTemporaryOutException;

    public abstract byte[] getBundle(String bundle, Locale locale, byte[] hash) throws RemoteException, ServerTemporaryOutException;

    public abstract boolean[] checkAccessRight(Object binderName, int shortcutId, int[] operationsKind) throws RemoteException, ServerTemporaryOutException;

    /**
     * Reports the outcome as a boolean, besides the two declared exceptions.
     */
    public abstract boolean saveAppPreferences(int versionId, String name, byte[] bytes) throws RemoteException, ServerTemporaryOutException;

    /**
     * Takes a hash beside version id and name; the preferences come back as raw bytes.
     */
    public abstract byte[] loadAppPreferences(int versionId, String name, byte[] hash) throws RemoteException, ServerTemporaryOutException;
}
