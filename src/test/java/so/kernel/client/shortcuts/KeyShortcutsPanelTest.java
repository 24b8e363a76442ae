/*
 * Drives KeyShortcutsPanel through Swing as a user would, against an AppServerStandIn started on a
 * free loopback port for each test. openPanel logs in through reflection on ConnectionToServerImpl
 * and stores the connection in DesktopMain's static field before it builds the panel in a frame.
 * All Swing access goes through onEdt, which runs on the event thread and waits. Buttons that open
 * a modal dialog are clicked with invokeLater instead, so the test thread stays free to find the
 * dialog with waitFor and answer it. Rows are read back as text for comparison.
 */
package so.kernel.client.shortcuts;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.kernel.client.DesktopMain;
import so.kernel.core.UserId;
import so.stub.AppServerStandIn;
import so.swing.tabletree.KTableTree;

/** The key shortcuts panel against the server stand-in (user alice), driven as a user would. */
class KeyShortcutsPanelTest {

    private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
    private AppServerStandIn server;
    private JFrame frame;
    private KeyShortcutsPanel panel;
    /**
     * Every connection that openPanel opens, so close can log each one off. The failing-save step
     * removes its own connection after logging it off itself.
     */
    private final List<Object> connections = new ArrayList<Object>();

    @BeforeEach
    void startServer() throws Exception {
        // Each test gets its own new temporary directory for so.cache.dir.
        System.setProperty("so.cache.dir", Files.createTempDirectory("so-cache").toString());
        server = new AppServerStandIn(AppServerStandIn.defaultDataFile());
        // Port 0 asks for a free port, and server.url() then carries the chosen one.
        server.start(0);
    }

    @AfterEach
    void close() throws Exception {
        disposeFrame();
        for (Object c : connections) { // logged-off connections start no reconnect thread after the stop
            Method logoff = c.getClass().getDeclaredMethod("logoff");
            logoff.setAccessible(true);
            logoff.invoke(c);
        }
        server.stop();
    }

    private void disposeFrame() throws Exception {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /** A fresh login as alice (a new connection, as DesktopMain makes it) and a panel in a window. */
    private void openPanel() throws Exception {
        // The class, its constructor, connect and login are reached by reflection with
        // setAccessible, so they work even when not public.
        Class<?> cls = Class.forName("so.kernel.client.ConnectionToServerImpl");
        Constructor<?> ctor = cls.getDeclaredConstructor(String.class);
        ctor.setAccessible(true);
        Object c = ctor.newInstance(server.url());
        connections.add(c);
        Method connect = cls.getDeclaredMethod("connect");
        connect.setAccessible(true);
        connect.invoke(c);
        // Every declared login with two parameters is called with the user and null, and it must
        // return TRUE.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals("login") && m.getParameterCount() == 2) {
                m.setAccessible(true);
                assertEquals(Boolean.TRUE, m.invoke(c, new UserId("alice", "alice1"), null));
            }
        }
        // The static DesktopMain.connection field is set to the new connection before the panel is
        // created on the event thread.
        Field f = DesktopMain.class.getDeclaredField("connection");
        f.setAccessible(true);
        f.set(null, c);
        onEdt(() -> {
            frame = new JFrame("shortcuts");
            panel = new KeyShortcutsPanel(frame.getContentPane());
            frame.getContentPane().add(panel);
            frame.setSize(500, 350);
            frame.setVisible(true);
            return null;
        });
    }

    @Test
    void editRefuseClearSaveAndLoginAgain() throws Exception {
        openPanel();
        // The panel opens fully expanded: each binder path is followed by its operations, none
        // with a combination yet.
        assertEquals(List.of("/Finance/Invoices", "Find=", "New=", "Reports=", "/Sales/Orders", "Find="), rows());

        edit("/Finance/Invoices", "New", KeyEvent.VK_K, CTRL, null);
        assertEquals("Ctrl+K", shortcut("/Finance/Invoices", "New"));
        // used by another operation: refused, the row stays as it was
        edit("/Sales/Orders", "Find", KeyEvent.VK_K, CTRL, "There are defined key shortcut! Please, define another key shortcut.");
        // modifiers only: refused, the row stays as it was
        edit("/Sales/Orders", "Find", KeyEvent.VK_CONTROL, CTRL,
                "The key shortcut not defined correctly! There are defined only modifiers of key shortcut.");
        assertEquals("", shortcut("/Sales/Orders", "Find"));

        // a cleared combination is free again
        click("Clear", "/Finance/Invoices", "New");
        assertEquals("", shortcut("/Finance/Invoices", "New"));
        edit("/Sales/Orders", "Find", KeyEvent.VK_K, CTRL, null);
        assertEquals("Ctrl+K", shortcut("/Sales/Orders", "Find"));
        edit("/Finance/Invoices", "Reports", KeyEvent.VK_P, CTRL | InputEvent.SHIFT_DOWN_MASK, null);
        // An edit marks the panel unsaved until Save succeeds.
        assertFalse(panel.isSaved());
        click("Save", null, null);
        assertTrue(panel.isSaved());
        disposeFrame();

        openPanel();
        // After a new login, the saved combinations are shown again and the cleared New stays
        // empty.
        assertEquals(List.of("/Finance/Invoices", "Find=", "New=", "Reports=Ctrl+Shift+P", "/Sales/Orders", "Find=Ctrl+K"), rows());
        // cleared and saved before the panel is opened again: free in the next panel
        click("Clear", "/Sales/Orders", "Find");
        saveOnClose();
        disposeFrame();
        openPanel();
        // Ctrl+K is accepted here only if the Clear answered with Yes on close was stored.
        edit("/Finance/Invoices", "Find", KeyEvent.VK_K, CTRL, null);
        assertEquals("Ctrl+K", shortcut("/Finance/Invoices", "Find"));

        // left unsaved when its panel closed: free in the next panel
        disposeFrame();
        openPanel();
        // Ctrl+K is accepted again, so the unsaved assignment to Invoices/Find from the closed
        // panel was not stored.
        edit("/Sales/Orders", "Find", KeyEvent.VK_K, CTRL, null);
        assertEquals("Ctrl+K", shortcut("/Sales/Orders", "Find"));
        // a save that fails (the server is out of reach) keeps the changes unsaved
        Object c = connections.remove(connections.size() - 1);
        Method logoff = c.getClass().getDeclaredMethod("logoff");
        logoff.setAccessible(true);
        logoff.invoke(c);
        click("Save", null, null);
        assertFalse(panel.isSaved());
        assertTrue(onEdt(() -> button(panel, "Save").isEnabled()));
    }

    @Test
    void expandCollapseAllAndSortByHeader() throws Exception {
        openPanel();
        // A name of null matches the first button that has no name, which this test uses as the
        // expand and collapse all toggle.
        JButton expand = onEdt(() -> button(panel, null));
        onEdt(() -> {
            expand.doClick();
            return null;
        });
        // The first click collapses the opened tree to the two binders. The second expands it back
        // to all six rows.
        assertEquals(List.of("/Finance/Invoices", "/Sales/Orders"), rows());
        onEdt(() -> {
            expand.doClick();
            return null;
        });
        assertEquals(6, rows().size());

        clickHeader(); // ascending by binder path / operation name
        clickHeader(); // descending
        // Descending order reverses both the binders and the operations inside each binder.
        assertEquals(List.of("/Sales/Orders", "Find=", "/Finance/Invoices", "Reports=", "New=", "Find="), rows());
    }

    /** Closing with unsaved changes asks; Yes stores them. */
    private void saveOnClose() throws Exception {
        AtomicReference<Boolean> saved = new AtomicReference<Boolean>();
        // saveChanges(true) shows a modal question, so it is queued with invokeLater. Run inside
        // invokeAndWait, it would block the test thread until answered.
        SwingUtilities.invokeLater(() -> saved.set(panel.saveChanges(true)));
        answer(JOptionPane.YES_OPTION, null);
        // The empty task runs only after the events queued before it, so saveChanges has returned
        // and set the result before the check.
        onEdt(() -> null);
        assertEquals(Boolean.TRUE, saved.get());
    }

    /** Edit on the row: presses the keys in the dialog, OK; an expected refusal is closed and the dialog cancelled. */
    private void edit(String binder, String operation, int key, int modifiers, String refusal) throws Exception {
        // The old combination is kept so a refused edit can be checked to leave the row unchanged.
        String before = shortcut(binder, operation);
        // Select and Edit go in one queued task, because Edit opens a modal dialog.
        SwingUtilities.invokeLater(() -> {
            select(binder, operation);
            button(panel, "Edit").doClick();
        });
        ConfigureShortcutDialog dialog = waitFor(ConfigureShortcutDialog.class);
        onEdt(() -> {
            JTextField field = (JTextField) find(dialog, JTextField.class, null);
            // The key press goes straight to the dialog's first text field, with the modifier mask
            // and key code as a real press would carry them.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key,
                    KeyEvent.CHAR_UNDEFINED));
            button(dialog, "OK").doClick();
            return null;
        });
        if (refusal != null) {
            answer(JOptionPane.OK_OPTION, refusal);
            // After the refusal the shortcut dialog is still showing; the test waits for it, then
            // cancels it.
            waitFor(ConfigureShortcutDialog.class);
            onEdt(() -> {
                button(dialog, "Cancel").doClick();
                return null;
            });
            assertEquals(before, shortcut(binder, operation));
        }
        // Waits for the events still queued so that the table shows the outcome.
        onEdt(() -> null);
    }

    /** Waits for the option pane dialog, checks its message (if given) and answers it. */
    private void answer(int option, String message) throws Exception {
        // Only a showing JDialog that holds a JOptionPane is returned by waitFor, so the shortcut
        // dialog is not taken for it.
        JDialog dialog = waitFor(JDialog.class);
        onEdt(() -> {
            JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class, null);
            if (message != null) {
                assertEquals(message, pane.getMessage());
            }
            // Setting the value answers the pane. Option pane dialogs close when their value
            // changes.
            pane.setValue(option);
            return null;
        });
    }

    private void click(String name, String binder, String operation) throws Exception {
        // Selection and click run inside invokeAndWait. This fits only buttons that open no modal
        // dialog, such as Clear and Save; a modal one would block the test thread.
        onEdt(() -> {
            if (binder != null) {
                select(binder, operation);
            }
            button(panel, name).doClick();
            return null;
        });
        onEdt(() -> null);
    }

    private void clickHeader() throws Exception {
        onEdt(() -> {
            JTableHeader header = table().getTableHeader();
            // A single MOUSE_CLICKED at (5, 5) lands on the first column's header.
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1,
                    false));
            return null;
        });
    }

    private KTableTree table() {
        return (KTableTree) find(panel, KTableTree.class, null);
    }

    /** The rows as the user sees them: a binder's path, an operation's "name=combination". */
    private List<String> rows() throws Exception {
        // Column 0 holds either a binder, shown by its toString, or an OperationKeyShortcut, shown
        // as "name=" plus column 1. An operation without a combination reads as "Find=".
        return onEdt(() -> {
            List<String> rows = new ArrayList<String>();
            for (int r = 0; r < table().getRowCount(); r++) {
                Object o = table().getValueAt(r, 0);
                rows.add(o instanceof OperationKeyShortcut
                        ? ((OperationKeyShortcut) o).getOperationName() + "=" + table().getValueAt(r, 1) : o.toString());
            }
            return rows;
        });
    }

    /**
     * Scans top down and remembers the latest binder row, so an operation matches only below its
     * own binder. This works only while operations are expanded. It throws AssertionError when the
     * row is missing, and it must run on the event thread.
     */
    private int rowOf(String binder, String operation) {
        String current = null;
        for (int r = 0; r < table().getRowCount(); r++) {
            Object o = table().getValueAt(r, 0);
            if (o instanceof BinderKeyShortcut) {
                current = o.toString();
            } else if (binder.equals(current) && ((OperationKeyShortcut) o).getOperationName().equals(operation)) {
                return r;
            }
        }
        throw new AssertionError(binder + " " + operation + " not listed");
    }

    private String shortcut(String binder, String operation) throws Exception {
        // The tests expect column 0's text for an operation row to be its combination, such as
        // "Ctrl+K", or "" when it has none.
        return onEdt(() -> table().getValueAt(rowOf(binder, operation), 0).toString());
    }

    private void select(String binder, String operation) {
        int row = rowOf(binder, operation);
        table().setRowSelectionInterval(row, row);
    }

    private static JButton button(Container c, String name) {
        // Maps null to "", which find compares with a null component name taken as "". The result
        // is an unnamed button, while a given name must match exactly.
        return (JButton) find(c, JButton.class, name == null ? "" : name);
    }

    /** First component of the type (with that name; "" = no name) in c, depth first. */
    private static Component find(Container c, Class<?> type, String name) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (name == null || name.equals(child.getName() == null ? "" : child.getName()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Window> T waitFor(Class<T> type) throws Exception {
        // Polls up to 200 times 50 ms, about ten seconds, before failing. The JOptionPane test
        // applies only when asked for JDialog itself, not for a subclass such as
        // ConfigureShortcutDialog.
        for (int i = 0; i < 200; i++) {
            T found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && type.isInstance(w)
                            && (type != JDialog.class || find(w, JOptionPane.class, null) != null)) {
                        return (T) w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Must be called off the event thread, since invokeAndWait refuses the event thread. An
     * Exception from the task is thrown again on the caller. An Error such as a failed assertion
     * is not caught here, so invokeAndWait reports it as InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }
}
