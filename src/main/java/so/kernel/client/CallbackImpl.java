package so.kernel.client;

import java.awt.Window;

/**
 * Client side of the server's callbacks. The server's session timeout warning is a dialog shown
 * through showTimeoutDialog; screen saver curtains stay down while it is visible.
 */
public class CallbackImpl {

    private static Window timeoutDialog;

    protected CallbackImpl() {
    }

    public static synchronized boolean isTimeoutDialogVisible() {
        return timeoutDialog != null && timeoutDialog.isVisible();
    }

    /** Registers the timeout warning dialog (null when it is closed). */
    static synchronized void showTimeoutDialog(Window dialog) {
        timeoutDialog = dialog;
    }
}
