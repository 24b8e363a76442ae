/*
 * Runs the whole desktop client through DesktopMain.start against one shared AppServerStandIn. The
 * tests are ordered because each continues from where the previous one stopped. Test 1 ends at the
 * Login dialog that test 2 fills, test 3 uses alice's session from test 2, and test 4 stops and
 * restarts the server. The helpers find showing dialogs by title prefix, fill fields and click
 * buttons on the EDT, then poll every 50 ms with a timeout until the dialog closes or a condition
 * holds. Teardown logs off, stops the save manager, disposes the window and nulls DesktopMain's
 * static fields so the next test class starts clean.
 */
package so.kernel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import so.i18n.MultiLinguisticListener;
import so.kernel.client.cache.LocalCache;
import so.kernel.client.screensaver.ScreenSaverCurtain;
import so.kernel.client.screensaver.ScreenSaverPane;
import so.kernel.client.screensaver.ScreenSaverRegistryImpl;
import so.kernel.core.BinderShortcut;
import so.stub.AppServerStandIn;

/**
 * The start, desktop save/restore, the screen saver and the connection watch through DesktopMain's
 * own dialogs, against the stand-in server. Runs under Xvfb.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopMainTest {

    static AppServerStandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty("so.cache.dir", Files.createTempDirectory("so-cache").toString());
        // Auto-save periods of 0 minutes: the short defaults (25 s minimum, 60 s maximum).
        File data = Files.createTempFile("appserver", ".properties").toFile();
        // Appended to the default data, so auto-save uses its short defaults and a timed save can
        // be seen within the test.
        Files.writeString(data.toPath(), Files.readString(AppServerStandIn.defaultDataFile().toPath())
                + "\nclient.DesktopAutoSaveMin=0\nclient.DesktopAutoSaveMax=0\n");
        server = new AppServerStandIn(data);
        server.start(0);
    }

    @AfterAll
    static void stopAll() throws Exception {
        // Logged off first, so the connection's check timer does not start a recovery later.
        if (DesktopMain.getConnection() != null && DesktopMain.getConnection().isLogin()) {
            ((ConnectionToServerImpl) DesktopMain.getConnection()).logoff();
        }
        // The save manager is stopped and the window disposed on the EDT before the statics are
        // cleared.
        DesktopSaveManager.stopManager();
        DesktopMain main = DesktopMain.sharedInstance();
        if (main != null) {
            SwingUtilities.invokeAndWait(main::dispose);
        }
        // These static fields are reset through reflection, with setAccessible.
        for (String name : new String[]{"instance", "connection", "currentLocale", "previousLocale"}) {
            java.lang.reflect.Field f = DesktopMain.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        server.stop();
    }

    @Test
    @Order(1)
    void startRefusesWrongPasswordAndHasExpiredOneChangedThenLogsOff() throws Exception {
        // Started on its own thread, so the test thread stays free to answer the dialogs it shows.
        new Thread(() -> DesktopMain.start(server.url())).start();
        login("alice", "wrong");
        // A refused login shows the Login dialog again, now with the error text.
        Dialog again = waitDialog("Login");
        assertTrue(texts(again).contains("Wrong user name or password."));
        login("carol", "carol1");
        // The two new passwords differ, so the Change password dialog comes back with its error;
        // matching ones are accepted and confirmed by a Message dialog.
        changePassword("carol1", "new1", "new2");
        assertTrue(texts(waitDialog("Change password")).contains("The new passwords are empty or differ."));
        changePassword("carol1", "carol2", "carol2");
        fill(waitDialog("Message"), null, null, "OK");
        waitFor(() -> DesktopMain.sharedInstance() != null && DesktopMain.sharedInstance().isShowing(), 10000);
        assertEquals("carol", DesktopMain.getConnection().getUserName());
        // the screen saver's re-entry check and a relogin use the new password
        assertTrue(((ConnectionToServerImpl) DesktopMain.getConnection()).passwordEquals("carol2"));
        Locale before = DesktopMain.currentLocale();
        Locale[] told = new Locale[1];
        MultiLinguisticListener listener = l -> told[0] = l;
        Resources.addMultiLinguisticListener(listener);
        // The language items are labelled with each locale's own display name. Choosing one sets
        // the current and previous locale, notifies the listener and switches lng.
        menu(new Locale("cs").getDisplayName(new Locale("cs")));
        assertEquals(new Locale("cs"), DesktopMain.currentLocale());
        assertEquals(before, DesktopMain.previousLocale());
        assertEquals(new Locale("cs"), told[0]);
        assertEquals("Heslo", DesktopMain.lng("Password"));
        menu(new Locale("en").getDisplayName(new Locale("en")));
        assertEquals(new Locale("en"), told[0]);
        // Log off hides the desktop and shows the Login dialog that the next test fills.
        menu("Log off");
        waitDialog("Login");
        assertFalse(DesktopMain.getConnection().isLogin());
        assertFalse(DesktopMain.sharedInstance().isVisible());
    }

    @Test
    @Order(2)
    void desktopSavedLocallyAndRemotelyIsRestoredAtNextLogin() throws Exception {
        // Login time, used later to check that the timed save waited for the 25 s minimum.
        long loginAt = System.currentTimeMillis();
        login("alice", "alice1");
        DesktopMain main = DesktopMain.sharedInstance();
        waitFor(() -> main.isShowing(), 10000);
        // The library tree lists folders and binders, and getPath gives the binder's full path,
        // folder first.
        assertTrue(texts(main.documentLibrary).containsAll(List.of("Finance", "Invoices", "Sales", "Orders")));
        BinderShortcut invoices = DesktopMain.getAllBinderShortcuts().stream()
                .filter(b -> b.getBinderName().equals("Invoices")).findFirst().get();
        assertEquals("/Finance/Invoices", DesktopMain.getPath(invoices));

        SwingUtilities.invokeAndWait(() -> {
            // Bounds and the mail box's icon state that the restored desktop must reproduce.
            // setIcon's checked exception is rethrown unchecked, as the lambda requires.
            main.openBinder(invoices).setBounds(400, 300, 333, 222);
            try {
                main.mailBox.setIcon(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Screen-saver settings changed before saving, so restoring them below proves they travel
        // with the desktop.
        DesktopMain.screenSaverTimeout = 7;
        DesktopMain.isScreenSaverPassword = true;
        ScreenSaverRegistryImpl.instance.setActiveScreenSaver("Blank screen");
        // The local save file in the cache's write location; it must not exist before the first
        // save.
        File local = new File(LocalCache.getCacheFileForWrite("."), DesktopSaveManager.getDesktopSaveFilename("alice"));
        assertFalse(local.exists());
        int saves = server.calls("saveDesktop"); // the first test's log-off saved carol's desktop
        menu("Save desktop");
        // DesktopSaveRemote=true counts as "Always": Save now, the timed save and the log-off save go remote too.
        assertTrue(local.isFile());
        // Save desktop writes the local file and makes one remote save; the asynchronous save adds
        // a second.
        assertEquals(saves + 1, server.calls("saveDesktop"));
        assertTrue(DesktopSaveManager.saveDesktopAsyn());
        waitFor(() -> server.calls("saveDesktop") == saves + 2, 5000);
        // Opening the binder asked for a save soon: the timer saves once the minimum period is over.
        DesktopMain.setUserActivity();
        // After the activity, the timer's save comes only once the minimum period has passed,
        // hence the 40 s wait and the 25 s check.
        waitFor(() -> server.calls("saveDesktop") == saves + 3, 40000);
        assertTrue(System.currentTimeMillis() - loginAt >= 25000);

        menu("Log off");
        waitDialog("Login");
        // Logging off adds a fourth remote save.
        assertEquals(saves + 4, server.calls("saveDesktop"));
        // Settings changed after the save, so the asserts after the next login must see the saved
        // values instead.
        DesktopMain.screenSaverTimeout = 10;
        DesktopMain.isScreenSaverPassword = false;
        ScreenSaverRegistryImpl.instance.setActiveScreenSaver("Bouncing logo");
        login("alice", "alice1");
        waitFor(() -> main.isShowing(), 10000);
        JInternalFrame restored = null;
        // The last internal frame titled "Invoices" is taken as the restored binder.
        for (JInternalFrame f : DesktopMain.getAllInternalFrame()) {
            if ("Invoices".equals(f.getTitle())) {
                restored = f;
            }
        }
        assertNotNull(restored);
        assertEquals(new Rectangle(400, 300, 333, 222), restored.getBounds());
        assertTrue(main.mailBox.isIcon());
        assertEquals(7, DesktopMain.screenSaverTimeout);
        assertTrue(DesktopMain.isScreenSaverPassword);
        assertEquals("Blank screen", ScreenSaverRegistryImpl.instance.getActiveScreenSaver().getName());
    }

    @Test
    @Order(3)
    void curtainAfterInactivityNeedsPasswordAndPreviewAppliesSettings() throws Exception {
        // Timeout 1 with the password check on, to test the curtain's re-entry.
        ScreenSaverRegistryImpl.instance.setActiveScreenSaver("Bouncing logo");
        DesktopMain.screenSaverTimeout = 1;
        DesktopMain.isScreenSaverPassword = true;
        // Backdated until the curtain shows: the login's openDesktop marks activity just after the
        // window shows, and may do so after this test has started.
        waitFor(() -> {
            // Activity is pushed 61 s back on every poll until the curtain shows, since the login
            // may mark activity again after this test began.
            DesktopMain.userActivityIndicator = Math.min(DesktopMain.userActivityIndicator,
                    System.currentTimeMillis() - 61000);
            return ScreenSaverCurtain.hasCurtainWindow();
        }, 5000);
        JWindow curtain = curtain();
        ScreenSaverPane pane = (ScreenSaverPane) curtain.getContentPane();
        assertTrue(pane.isRunning());
        // Input in the curtain's first second is ignored, so the curtain is still there 300 ms
        // later.
        input(curtain, true); // within the first second: ignored
        Thread.sleep(300);
        assertTrue(ScreenSaverCurtain.hasCurtainWindow());
        Thread.sleep(1000);
        // Queued, since the input opens the Password dialog; a wrong password brings it back, and
        // the right one removes the curtain.
        SwingUtilities.invokeLater(() -> input(curtain, true));
        fill(waitDialog("Password"), null, "alice2", "OK");
        fill(waitDialog("Password"), null, "alice1", "OK");
        waitFor(() -> !ScreenSaverCurtain.hasCurtainWindow(), 5000);
        assertFalse(pane.isRunning());

        DesktopMain.isScreenSaverPassword = false;
        menu("Screen saver...");
        Dialog settings = waitDialog("Screen saver");
        // Preview runs the curtain from the settings dialog. A key press after more than a second
        // ends it without a password, because the check was turned off.
        SwingUtilities.invokeAndWait(() -> button(settings, "preview").doClick());
        waitFor(ScreenSaverCurtain::hasCurtainWindow, 3000);
        Thread.sleep(1100);
        JWindow preview = curtain();
        SwingUtilities.invokeAndWait(() -> input(preview, false));
        waitFor(() -> !ScreenSaverCurtain.hasCurtainWindow(), 3000);
        // Saver, timeout and password check are set in the dialog's first combo box and first text
        // field, then applied by OK, which also disposes the dialog.
        SwingUtilities.invokeAndWait(() -> {
            find(settings, JComboBox.class).get(0).setSelectedItem("Blank screen");
            find(settings, JTextField.class).get(0).setText("3");
            button(settings, "Enable password confirmation.").setSelected(true);
            button(settings, "OK").doClick();
        });
        assertEquals(3, DesktopMain.screenSaverTimeout);
        assertTrue(DesktopMain.isScreenSaverPassword);
        assertEquals("Blank screen", ScreenSaverRegistryImpl.instance.getActiveScreenSaver().getName());
        assertFalse(settings.isDisplayable());
    }

    @Test
    @Order(4)
    void lostServerSavesAsksCoversAndLogsInAgainWithPassword() throws Exception {
        // The timeout is set to -3 before the server is stopped.
        DesktopMain.screenSaverTimeout = -3;
        long t0 = System.currentTimeMillis() - 1000;
        server.stop();
        // Losing the server is noticed only by the connection's periodic check, hence the wait of
        // up to 60 s for the question.
        Dialog question = waitDialog("Network error", 60000);
        // Saved locally first; the cache directory is then the server's (user slot cleared).
        File local = new File(LocalCache.getCacheFileForWrite("."), DesktopSaveManager.getDesktopSaveFilename("alice"));
        assertTrue(local.isFile() && local.lastModified() >= t0);
        // Answering No covers the desktop with one ScreenSaverPane in its layered pane. After the
        // restart, the Password dialog logs in again and the cover goes away.
        fill(question, null, null, "No");
        JLayeredPane layers = DesktopMain.sharedInstance().getLayeredPane();
        waitFor(() -> find(layers, ScreenSaverPane.class).size() == 1, 5000);
        server.restart();
        fill(waitDialog("Password", 30000), null, "alice1", "OK");
        waitFor(() -> DesktopMain.getConnection().isLogin(), 10000);
        waitFor(() -> find(layers, ScreenSaverPane.class).isEmpty(), 5000);
    }

    // ---- helpers ----

    private static void login(String user, String password) throws Exception {
        // Fills the user name and password of the Login dialog and presses OK.
        fill(waitDialog("Login"), user, password, "OK");
    }

    /**
     * The three password fields are taken in component order: old, new, repeated.
     */
    private static void changePassword(String old, String pw1, String pw2) throws Exception {
        Dialog d = waitDialog("Change password");
        SwingUtilities.invokeAndWait(() -> {
            List<JPasswordField> f = find(d, JPasswordField.class);
            f.get(0).setText(old);
            f.get(1).setText(pw1);
            f.get(2).setText(pw2);
        });
        fill(d, null, null, "OK");
    }

    /**
     * Sets the first plain text field and the first password field when given. The button is
     * clicked later, because a click that opens a modal dialog would block invokeAndWait; then it
     * waits up to 5 s for this dialog to hide.
     */
    private static void fill(Dialog d, String text, String password, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (text != null) {
                find(d, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText(text);
            }
            if (password != null) {
                find(d, JPasswordField.class).get(0).setText(password);
            }
        });
        SwingUtilities.invokeLater(() -> button(d, button).doClick());
        waitFor(() -> !d.isShowing(), 5000);
    }

    private static void menu(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Clicks every menu item with this exact text; children() makes the search reach items
            // inside menus.
            for (JMenuItem i : find(DesktopMain.sharedInstance().getJMenuBar(), JMenuItem.class)) {
                if (text.equals(i.getText())) {
                    i.doClick();
                }
            }
        });
    }

    private static void input(JWindow curtain, boolean mouse) {
        // A synthetic mouse move or key press dispatched straight to the curtain window.
        curtain.dispatchEvent(mouse ? new MouseEvent(curtain, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false)
                : new KeyEvent(curtain, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
    }

    /** The showing curtain window, waited for up to 5 s (it is shown after hasCurtainWindow turns true). */
    private static JWindow curtain() {
        // Waits up to 5 s for a showing JWindow whose content pane is a ScreenSaverPane; an
        // interrupt ends the wait early, then the test fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JWindow && w.isShowing() && ((JWindow) w).getContentPane() instanceof ScreenSaverPane) {
                    return (JWindow) w;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no curtain");
    }

    private static AbstractButton button(Container c, String text) {
        // The first button with exactly this text; none found throws NoSuchElementException.
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static Dialog waitDialog(String title) throws Exception {
        return waitDialog(title, 10000);
    }

    private static Dialog waitDialog(String title, long ms) throws Exception {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Matched by title prefix, so titles with added text still match; the first
                // showing dialog found wins.
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(title)) {
                    found[0] = (Dialog) w;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any timeout test, so one already true returns at once,
        // and each check runs on the test thread.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    private static List<String> texts(Container c) {
        List<String> texts = new ArrayList<String>();
        // Label texts followed by the last path component of each visible row of the first JTree
        // found.
        for (JLabel l : find(c, JLabel.class)) {
            texts.add(l.getText());
        }
        javax.swing.JTree tree = find(c, javax.swing.JTree.class).stream().findFirst().orElse(null);
        for (int i = 0; tree != null && i < tree.getRowCount(); i++) {
            texts.add(tree.getPathForRow(i).getLastPathComponent().toString());
        }
        return texts;
    }

    /**
     * Depth-first: a child is added when it matches, then searched itself, so nested matches
     * follow their parent.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component child : children(c)) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
            if (child instanceof Container) {
                list.addAll(find((Container) child, type));
            }
        }
        return list;
    }

    private static Component[] children(Container c) {
        // A JMenu keeps its items in its popup, not among its components, so getMenuComponents is
        // used.
        if (c instanceof javax.swing.JMenu) {
            return ((javax.swing.JMenu) c).getMenuComponents();
        }
        return c.getComponents();
    }
}
