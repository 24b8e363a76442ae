package so.kernel.client;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Shows the busy cursor on the main window while at least one remote call runs. Sections nest:
 * only the first enter sets the cursor and only the matching last leave restores it.
 */
public class PleaseWait {

    private static int depth = 0;

    protected PleaseWait() {
    }

    public static void enterSection() {
        synchronized (PleaseWait.class) {
            if (depth++ > 0) {
                return;
            }
        }
        updateCursor();
    }

    public static void leaveSection() {
        synchronized (PleaseWait.class) {
            if (depth == 0 || --depth > 0) {
                return;
            }
        }
        updateCursor();
    }

    static synchronized boolean isWaiting() {
        return depth > 0;
    }

    private static void updateCursor() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                DesktopMain main = DesktopMain.sharedInstance();
                if (main != null) {
                    main.setCursor(Cursor.getPredefinedCursor(isWaiting() ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }
}
