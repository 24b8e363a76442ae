package so.kernel.client.cache;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.kernel.client.DesktopMain;
import so.kernel.core.ReferenceObject;
import so.kernel.core.exceptions.ServerTemporaryOutException;

/**
 * The reference tables of the logged-in session, each loaded from the server once
 * (loadReferenceObject) and then kept. Installed afresh at every login.
 */
public class ReferenceCacheImpl {

    private static volatile ReferenceCacheImpl installed;
    private final Map<Object, ReferenceObject> tables = new ConcurrentHashMap<Object, ReferenceObject>();

    private ReferenceCacheImpl() {
    }

    public static void installReferenceCache() {
        installed = new ReferenceCacheImpl();
    }

    /** The cache of the current session; null before the first login. */
    public static ReferenceCacheImpl getInstance() {
        return installed;
    }

    /** The reference table of a binder, or null when the server has none. */
    public ReferenceObject get(Object binderName, int shortcutId) throws RemoteException, ServerTemporaryOutException {
        ReferenceObject r = tables.get(binderName);
        if (r == null) {
            Object[] answer = ((so.kernel.client.ConnectionToServerImpl) DesktopMain.getConnection()).loadReferenceObject(binderName, shortcutId, null, null);
            r = answer == null || answer.length == 0 ? null : (ReferenceObject) answer[0];
            if (r != null) {
                tables.put(binderName, r);
            }
        }
        return r;
    }
}
