package so.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * JOptionPane with helpers for windows owned by a frame: closing its menus and modal dialogs
 * (an option dialog closed this way returns CLOSED_OPTION) and hiding its other windows while
 * the frame is covered.
 */
public class KOptionPane extends JOptionPane {

    private static final long serialVersionUID = 1L;

    protected KOptionPane() {
    }

    /** The window containing c (c itself when it is a window), null if none. */
    public static Window getParentWindow(Component c) {
        if (c == null) {
            return null;
        }
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    public static void closeOwnedKPopupMenus(final Window owner) {
        runOnEdt(new Runnable() {

            @Override
            public void run() {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                for (Window w : owner.getOwnedWindows()) {
                    closePopups(w);
                }
            }
        });
    }

    private static void closePopups(Component c) {
        if (c instanceof JPopupMenu) {
            ((JPopupMenu) c).setVisible(false);
        } else if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                closePopups(child);
            }
        }
    }

    /** Closes the visible modal dialogs owned by owner, the innermost first. */
    public static void closeOwnedModalDialogs(final Window owner) {
        runOnEdt(new Runnable() {

            @Override
            public void run() {
                for (Window w : owner.getOwnedWindows()) {
                    if (w instanceof Dialog && ((Dialog) w).isModal() && w.isVisible()) {
                        closeOwnedModalDialogs(w);
                        w.setVisible(false);
                        w.dispose();
                    }
                }
            }
        });
    }

    /** Hides the visible windows owned by owner and records them in protectedWindows. */
    public static void protectOwnedWindows(final Window owner, final Map<Window, Object> protectedWindows) {
        runOnEdt(new Runnable() {

            @Override
            public void run() {
                for (Window w : owner.getOwnedWindows()) {
                    if (w.isVisible()) {
                        protectedWindows.put(w, Boolean.TRUE);
                        w.setVisible(false);
                    }
                }
            }
        });
    }

    /** Shows again the windows protectOwnedWindows hid, unless they were disposed meanwhile. */
    public static void unprotectOwnedWindows(final Window owner, final Map<Window, Object> protectedWindows) {
        runOnEdt(new Runnable() {

            @Override
            public void run() {
                List<Window> list = new ArrayList<Window>(protectedWindows.keySet());
                protectedWindows.clear();
                for (Window w : list) {
                    if (w != null && w.isDisplayable() && w.getOwner() == owner) {
                        w.setVisible(true);
                    }
                }
            }
        });
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
    }
}
