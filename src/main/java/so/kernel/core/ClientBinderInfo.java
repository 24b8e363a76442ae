package so.kernel.core;

import java.util.logging.Level;
import java.util.logging.Logger;
import so.kernel.client.ConnectionToServerImpl;
import so.kernel.client.DesktopMain;

/**
 * What the server allows the logged-in user to do with a binder, asked through the desktop's
 * connection.
 */
public class ClientBinderInfo {

    private ClientBinderInfo() {
    }

    /** True when the user may run the operation on the binder; false also when the server cannot be asked. */
    public static boolean checkAccessRight(BinderShortcut binder, int operationId) {
        try {
            boolean[] rights = DesktopMain.getConnection().checkAccessRight(binder.getBinderName(),
                    binder.getShortcutId(), new int[]{operationId});
            return rights != null && rights.length > 0 && rights[0];
        } catch (Exception e) {
            Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.WARNING, "checkAccessRight", e);
            return false;
        }
    }

    /** The binder's valid operations; null when the server cannot be asked. */
    public static Operations getValidOperations(BinderShortcut binder) {
        try {
            return ((ConnectionToServerImpl) DesktopMain.getConnection()).getValidOperations(binder.getBinderName());
        } catch (Exception e) {
            Logger.getLogger(ClientBinderInfo.class.getName()).log(Level.WARNING, "getValidOperations", e);
            return null;
        }
    }
}
