package so.kernel.client;

/**
 * Client side of the server's callbacks. Screen saver curtains stay down while the server's
 * session timeout warning is visible.
 */
public class CallbackImpl {

    protected CallbackImpl() {
    }

    public static boolean isTimeoutDialogVisible() {
        // This client has no session timeout dialog.
        return false;
    }
}
