/*
 * Drives a client session from start to exit. main takes the server name and start connects; logIn
 * then loops over a login dialog until the server accepts, and the single DesktopMain window is
 * created once and filled by openDesktop with the document library tree, the mail box, menus and
 * the restored desktop. Static state is shared by every method and outlives a log off, so the next
 * login reuses the same hidden window: the connection, client properties and binder shortcuts
 * cached for the connection or user they were read for, the locale and the screen saver settings.
 * logIn runs on the calling thread and shows its dialogs through onEdt, which waits for the
 * answer. logOff and exitProgram both go through closeSession, which saves the desktop before
 * stopping the save manager and then logs off.
 */
package so.kernel.client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.AccessException;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import so.i18n.IntlObj;
import so.kernel.client.cache.LocalCache;
import so.kernel.client.callback.Callback;
import so.kernel.client.cert.gui.ManageCertificatesDialog;
import so.kernel.client.notary.CertificatesPanel;
import so.kernel.client.screensaver.ScreenSaverCurtain;
import so.kernel.client.screensaver.ScreenSaverDialogPanel;
import so.kernel.client.screensaver.ScreenSaverPane;
import so.kernel.client.screensaver.ScreenSaverRegistryImpl;
import so.kernel.client.shortcuts.KeyShortcutsPanel;
import so.kernel.core.BinderShortcut;
import so.kernel.core.BinderSpaceEnvironment;
import so.kernel.core.BrokerHandler;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DesktopRecord;
import so.kernel.core.UserId;
import so.kernel.core.cache.LocalCacheItem;
import so.kernel.core.exceptions.ExpirePasswordException;
import so.kernel.core.notary.CAUtil;
import so.kernel.core.notary.CertPaths;
import so.kernel.core.notary.Certificates;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.rmi.transport.Handler;
import so.swing.KOptionPane;
import so.util.collections.ListenableCollection;

/**
 * The program's start and its main window. The server's RMI name is the first program argument or
 * the system property so.server (e.g. rmi://localhost:1099/SOClass). After connecting, a login
 * dialog asks for the user and password; then the main window shows the desktop with the
 * document library and the mail box, restored from the saved desktop.
 */
public class DesktopMain extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(DesktopMain.class.getName());
    /**
     * The one main window, created on the first successful login and reused after each log off;
     * null before that.
     */
    private static DesktopMain instance;
    /** The connection in use; package-private so tests can set one without a window. */
    static ConnectionToServer connection;
    /**
     * Client properties read from the server; getString reloads them when this is null
     * (openDesktop resets it) or when they belong to another connection.
     */
    private static Properties clientProperties;
    /**
     * The connection that clientProperties were read from.
     */
    private static ConnectionToServer propertiesOf;
    /**
     * Stays null until setCurrentLocale; currentLocale() falls back to the JVM default until then.
     */
    private static Locale currentLocale;
    /**
     * Stays null until the first language switch.
     */
    private static Locale previousLocale;
    /**
     * Also serves as the lock under which getAllBinderShortcuts refills it.
     */
    private static final BinderShortcutList binderShortcuts = new BinderShortcutList();
    /**
     * The user whose shortcuts binderShortcuts holds; a different logged-in user name makes
     * getAllBinderShortcuts load the list again.
     */
    private static String shortcutsOf;
    /**
     * Weak keys: an entry goes away once its transport handler is no longer referenced elsewhere.
     */
    private static final Map<Handler, Object> wildCards = new WeakHashMap<Handler, Object>();
    private static boolean sheetManager = false;
    /**
     * The last user name the server accepted; after a log off it is prefilled in the login dialog.
     */
    private static String lastUser;
    /** Minutes without user activity before the screen saver starts; <= 0: disabled. */
    public static int screenSaverTimeout = 10;
    /**
     * Passed to ScreenSaverCurtain.showCurtain; saved with the desktop and set by the settings
     * dialog.
     */
    public static boolean isScreenSaverPassword = false;
    /**
     * The time in milliseconds of the last input event. It is volatile so that reads on other
     * threads see the latest write from the AWT listener.
     */
    public static volatile long userActivityIndicator = System.currentTimeMillis();
    /** Closing the main window saves the desktop, logs off and ends the program. */
    public static WindowListener defaultWindowClosingListener = new WindowAdapter() {

        @Override
        public void windowClosing(WindowEvent e) {
            exitProgram();
        }
    };
    /**
     * Set by openDesktop and null after logOff; closeSession and setCurrentLocale test
     * documentLibrary to know whether a desktop is open.
     */
    public VisualBinder documentLibrary;
    public VisualBinder mailBox;
    private final JDesktopPane desktop = new JDesktopPane();
    /**
     * Fires every second on the event dispatch thread. It keeps firing while the window is hidden,
     * and checkScreenSaver then returns early.
     */
    private final Timer screenSaverTimer;

    protected DesktopMain() {
        // Closing is left entirely to defaultWindowClosingListener, so the frame is not hidden or
        // disposed before the session is closed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(defaultWindowClosingListener);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(desktop, BorderLayout.CENTER);
        getContentPane().add(StatusLine.getInstance(), BorderLayout.SOUTH);
        setSize(1024, 720);
        setLocationRelativeTo(null);
        // A toolkit-wide listener, so a key, mouse, motion or wheel event in any window of the
        // program counts as activity, not only events in this frame.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent e) {
                setUserActivity();
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        screenSaverTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkScreenSaver();
            }
        });
        screenSaverTimer.start();
    }

    public static DesktopMain sharedInstance() {
        return instance;
    }

    public static void main(String[] args) {
        // The program argument takes precedence: with an argument given, so.server is not read.
        String server = args.length > 0 ? args[0] : System.getProperty("so.server");
        if (server == null || server.trim().length() == 0) {
            System.err.println("Usage: DesktopMain <server RMI name>, e.g. rmi://localhost:1099/SOClass"
                    + " (or -Dso.server=<name>)");
            // Exit codes: 2 for bad usage, 1 for a failed connection (start), 0 for a cancelled
            // login or a normal exit.
            goodBye(2);
            return;
        }
        start(server.trim());
    }

    /** Connects to the server, then logs in; ends the program when either fails for good. */
    static void start(final String serverName) {
        // Published before connecting, so getString and lng can use it as soon as it is connected.
        // connect() returning false is turned into an IOException so that it shares the error
        // dialog and exit code 1.
        ConnectionToServerImpl c = new ConnectionToServerImpl(serverName);
        connection = c;
        try {
            if (!c.connect()) {
                throw new IOException(serverName + " is not an application server");
            }
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, null, e);
            // The error dialog runs on the event dispatch thread and is waited for, so the message
            // is seen before goodBye ends the program.
            onEdt(new Callable<Object>() {
                public Object call() {
                    KOptionPane.showMessageDialog(null, lng("Cannot connect to the server") + " " + serverName
                            + "\n" + e.getMessage(), lng("Connection"), JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            });
            goodBye(1);
            return;
        }
        logIn();
    }

    /**
     * Asks for the user and password until the server accepts them (Cancel ends the program),
     * then opens the desktop.
     */
    static void logIn() {
        // user starts as the last accepted name, and message carries the previous failure into the
        // next dialog; the loop ends only on success or Cancel.
        ConnectionToServerImpl c = (ConnectionToServerImpl) connection;
        String user = lastUser;
        String message = null;
        while (true) {
            String[] login = askLogin(user, message);
            if (login == null) {
                goodBye(0);
                return;
            }
            user = login[0];
            try {
                // A connection that is no longer up is reopened before each attempt.
                if (!c.isConnected()) {
                    c.connect();
                }
                // Stored before the login call, so that a password change made during the login
                // through EXPIRE_OBSERVER can write the new password into it.
                loginUser = new UserId(login[0], login[1]);
                // false is a refusal without an exception. Every failure path sets message and
                // loops back to the dialog.
                if (c.login(loginUser, EXPIRE_OBSERVER)) {
                    break;
                }
                message = lng("The login was refused.");
            } catch (ExpirePasswordException e) {
                message = lng("The password has expired and was not changed.");
            } catch (Exception e) {
                // A refusal is told apart from other errors through the whole cause chain; any
                // other failure shows its own message.
                message = isRefused(e) ? lng("Wrong user name or password.")
                        : lng("The login failed:") + " " + e.getMessage();
                LOG.log(Level.FINE, "login failed", e);
            }
        }
        // Reached only after the server accepted the login.
        lastUser = user;
        onEdt(new Callable<Object>() {
            public Object call() {
                // Created once, on the event dispatch thread; after logOff the existing hidden
                // instance is filled again.
                if (instance == null) {
                    instance = new DesktopMain();
                }
                instance.openDesktop();
                return null;
            }
        });
    }

    private static boolean isRefused(Throwable e) {
        // Checks e and each of its causes: for example, an exception whose cause is a
        // SecurityException gives true.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof AccessException || t instanceof SecurityException) {
                return true;
            }
        }
        return false;
    }

    /** The login dialog; returns {user, password}, or null when cancelled. */
    private static String[] askLogin(final String user, final String message) {
        return onEdt(new Callable<String[]>() {
            public String[] call() {
                JPanel p = new JPanel(new GridBagLayout());
                GridBagConstraints gc = new GridBagConstraints();
                gc.insets = new Insets(3, 3, 3, 3);
                gc.anchor = GridBagConstraints.WEST;
                // The optional message label spans both columns; addRow then sets gridwidth 1 for
                // every label and field.
                gc.gridwidth = 2;
                if (message != null) {
                    JLabel m = new JLabel(message);
                    m.setForeground(java.awt.Color.RED);
                    p.add(m, gc);
                }
                JTextField userField = new JTextField(user == null ? "" : user, 16);
                JPasswordField passField = new JPasswordField(16);
                addRow(p, gc, lng("User name:"), userField);
                addRow(p, gc, lng("Password:"), passField);
                String app = getString("ApplicationName");
                // The parent is the main window only while it is visible. At the first login and
                // after logOff the parent is null.
                int r = KOptionPane.showConfirmDialog(visibleInstance(), p,
                        lng("Login") + (app == null ? "" : " - " + app), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE);
                if (r != JOptionPane.OK_OPTION) {
                    return null;
                }
                // Only the user name is trimmed; the password is taken exactly as typed.
                return new String[]{userField.getText().trim(), new String(passField.getPassword())};
            }
        });
    }

    private static void addRow(JPanel p, GridBagConstraints gc, String label, Component field) {
        gc.gridwidth = 1;
        // The row index is the number of components already in the panel. With a message label the
        // two rows get gridy 1 and 3, without it 0 and 2; GridBagLayout gives the unused rows no
        // height.
        gc.gridy = p.getComponentCount();
        gc.gridx = 0;
        p.add(new JLabel(label), gc);
        gc.gridx = 1;
        p.add(field, gc);
    }

    /**
     * Dialogs attach to the main window only while it is shown, not to the hidden frame between
     * log off and login.
     */
    private static DesktopMain visibleInstance() {
        return instance != null && instance.isVisible() ? instance : null;
    }

    /** The user of the login in progress (the connection keeps it); a password change updates it. */
    private static UserId loginUser;
    /** Tells about a password near expiry or expired, and changes it through the server. */
    static final ConnectionToServerImpl.ExpireObserver EXPIRE_OBSERVER = new ConnectionToServerImpl.ExpireObserver() {

        // Asks with the number of days left; Yes starts changePassword with the given broker and
        // no leading message, and No keeps the password.
        @Override
        public void warning(BrokerHandler broker, final int daysToExpire, ConnectionToServerImpl.ChangePass changePass) {
            int r = onEdt(new Callable<Integer>() {
                public Integer call() {
                    return KOptionPane.showConfirmDialog(visibleInstance(),
                            MessageFormat.format(lng("Your password expires in {0} days."), daysToExpire) + "\n"
                            + lng("Do you want to change it now?"), lng("Password"), JOptionPane.YES_NO_OPTION);
                }
            });
            if (r == JOptionPane.YES_OPTION) {
                changePassword(broker, changePass, null);
            }
        }

        // Returns changePassword's result: true only after the server accepted a new password,
        // false on Cancel.
        @Override
        public boolean expired(ConnectionToServerImpl.ChangePass changePass) {
            return changePassword(null, changePass, lng("Your password has expired. Please choose a new one."));
        }
    };

    /** Asks for the old and new password until the server changes it (true) or Cancel (false). */
    private static boolean changePassword(BrokerHandler broker, ConnectionToServerImpl.ChangePass changePass, String message) {
        // Null on the first round when no message was given; after a failed round it holds the
        // reason, which is shown above the fields.
        String text = message;
        while (true) {
            // The dialog's callable needs a final copy, because text changes between rounds.
            final String shown = text;
            char[][] pw = onEdt(new Callable<char[][]>() {
                public char[][] call() {
                    JPanel p = new JPanel(new GridBagLayout());
                    GridBagConstraints gc = new GridBagConstraints();
                    gc.insets = new Insets(3, 3, 3, 3);
                    gc.anchor = GridBagConstraints.WEST;
                    gc.gridwidth = 2;
                    if (shown != null) {
                        p.add(new JLabel(shown), gc);
                    }
                    JPasswordField old = new JPasswordField(16);
                    JPasswordField pw1 = new JPasswordField(16);
                    JPasswordField pw2 = new JPasswordField(16);
                    addRow(p, gc, lng("Old password:"), old);
                    addRow(p, gc, lng("New password:"), pw1);
                    addRow(p, gc, lng("Confirm new password:"), pw2);
                    int r = KOptionPane.showConfirmDialog(visibleInstance(), p, lng("Change password"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                    // Cancel or closing the dialog gives null, which ends the loop with false.
                    return r == JOptionPane.OK_OPTION
                            ? new char[][]{old.getPassword(), pw1.getPassword(), pw2.getPassword()} : null;
                }
            });
            if (pw == null) {
                return false;
            }
            // Checked before any server call: an empty new password, or a confirmation that
            // differs (for example "abc" against "abd"), asks again. broker is null when called
            // from expired() and is warning()'s broker otherwise.
            if (pw[1].length == 0 || !new String(pw[1]).equals(new String(pw[2]))) {
                text = lng("The new passwords are empty or differ.");
            } else if (changePass.changePass(broker, pw[0], pw[1])) {
                // Keeps the user of the login in progress in step with the password the server has
                // just accepted.
                loginUser.setPasswd(new String(pw[1]));
                onEdt(new Callable<Object>() {
                    public Object call() {
                        KOptionPane.showMessageDialog(visibleInstance(), lng("The password was changed."));
                        return null;
                    }
                });
                return true;
            } else {
                // The server refused the change; the dialog is shown again with this reason.
                text = lng("The password was not changed.");
            }
        }
    }

    /** Fills the main window after a login: binders, menus, the saved desktop; then shows it. */
    private void openDesktop() {
        // Cleared so that getString reads this login's client properties from the server again.
        clientProperties = null;
        String app = getString("ApplicationName");
        // The title is, for example, "App - jan", or only the user name when there is no
        // ApplicationName property.
        setTitle((app == null ? "" : app + " - ") + connection.getUserName());
        documentLibrary = createDocumentLibrary();
        mailBox = createMailBox();
        setJMenuBar(buildMenuBar());
        // Runs after both fixed binders exist, because loadDesktop's resolver hands back
        // documentLibrary and mailBox for their saved names.
        restoreDesktop();
        setVisible(true);
        // Resets the idle clock, so time spent in the login dialog does not start the screen saver
        // at once.
        setUserActivity();
        DesktopSaveManager.startManager();
        // The desktop is up: later calls go to the server instead of the login's single response.
        ((ConnectionToServerImpl) connection).zapSingleResponse();
    }

    private VisualBinder createDocumentLibrary() {
        VisualBinder lib = new VisualBinder(lng("Document library"), null);
        lib.setName("documentLibrary");
        lib.setClosable(false);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(lng("Document library"));
        // Each path is split on "/" and empty pieces are skipped, so "/Sales/Orders/" and
        // "Sales/Orders" both place the shortcut under Sales, then Orders. A null path puts it
        // directly under the root.
        for (BinderShortcut b : getAllBinderShortcuts()) {
            DefaultMutableTreeNode node = root;
            String path = b.getPath();
            for (String folder : (path == null ? "" : path).split("/")) {
                if (folder.length() > 0) {
                    node = folderNode(node, folder);
                }
            }
            // false: a shortcut node is a leaf that cannot take children.
            node.add(new DefaultMutableTreeNode(b, false));
        }
        final JTree tree = new JTree(root);
        // getRowCount grows as rows expand, so this loop opens every folder level, not only the
        // first.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // getPathForLocation is null outside any row, and openSelected ignores null.
                    openSelected(tree.getPathForLocation(e.getX(), e.getY()));
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openSelected(tree.getSelectionPath());
                }
            }
        });
        lib.setContentPane(new JScrollPane(tree));
        lib.setBounds(10, 10, 260, 380);
        desktop.add(lib);
        lib.setVisible(true);
        return lib;
    }

    private static DefaultMutableTreeNode folderNode(DefaultMutableTreeNode parent, String name) {
        // Reuses a child whose user object equals name, or else appends a new one. Shortcut nodes
        // hold BinderShortcut objects, which a String never equals, so a folder is never merged
        // with a shortcut.
        for (Enumeration<?> e = parent.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(child.getUserObject())) {
                return child;
            }
        }
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(name);
        parent.add(child);
        return child;
    }

    private void openSelected(TreePath path) {
        // Folder nodes hold strings and are ignored; only shortcut leaves open a binder.
        if (path != null) {
            Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (o instanceof BinderShortcut) {
                openBinder((BinderShortcut) o);
            }
        }
    }

    /** The mail box: a plain frame (no mail screen is part of this client). */
    private VisualBinder createMailBox() {
        VisualBinder box = new VisualBinder(lng("Mail box"), null);
        box.setName("mailBox");
        box.setClosable(false);
        box.setBounds(290, 10, 320, 220);
        desktop.add(box);
        box.setVisible(true);
        return box;
    }

    /** Opens (or brings to front) the frame of a binder of the document library. */
    VisualBinder openBinder(BinderShortcut shortcut) {
        // Matched by shortcut id, so opening the same binder again brings its existing frame to
        // the front instead of adding a second one.
        for (JInternalFrame f : desktop.getAllFrames()) {
            if (f instanceof VisualBinder && ((VisualBinder) f).getShortcut() != null
                    && ((VisualBinder) f).getShortcut().getShortcutId() == shortcut.getShortcutId()) {
                f.moveToFront();
                return (VisualBinder) f;
            }
        }
        VisualBinder f = new VisualBinder(shortcut.getBinderName().toString(), shortcut);
        f.setName("binder");
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel label = new JLabel(getPath(shortcut), JLabel.CENTER);
        f.getContentPane().add(label);
        int n = desktop.getAllFrames().length;
        // Cascades by 24 pixels per frame already open, wrapping after 8: with 3 frames open the
        // new one starts at (372, 322), and with 8 it starts at (300, 250) again.
        f.setBounds(300 + 24 * (n % 8), 250 + 24 * (n % 8), 360, 240);
        f.addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // Opening and closing a binder both ask for a save, so the saved desktop follows
                // the set of open binders.
                DesktopSaveManager.saveDesktopSoon();
            }
        });
        desktop.add(f);
        f.setVisible(true);
        DesktopSaveManager.saveDesktopSoon();
        return f;
    }

    /**
     * Restores the saved desktop: the server's copy, or the local one when that is newer (same
     * version included, as every save writes the local copy first) or the server has none.
     */
    private void restoreDesktop() {
        // The cached local copy holds an int version, an int length, then that many bytes of
        // desktop data; its hash comes from the cache item.
        DesktopRecord local = null;
        try {
            LocalCacheItem item = LocalCache.loadCacheItem(DesktopSaveManager.getDesktopSaveFilename(connection.getUserName()));
            if (item != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(item.getData()));
                int version = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                local = new DesktopRecord(version, data, item.getHash());
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "local desktop unreadable", e);
        }
        DesktopRecord remote = null;
        try {
            // The server receives the local version and hash, or the current desktop version and
            // no hash when there is no local copy.
            remote = ((ConnectionToServerImpl) connection).loadDesktop(local == null ? DesktopSaveManager.getDesktopVersion()
                    : local.getVersion(), local == null ? null : local.getHash());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "desktop not loaded", e);
        }
        DesktopRecord r = remote;
        // The local copy wins when the server sent no record or no data, and on ties: local
        // version 5 against remote 5 uses local, and against remote 6 uses remote.
        if (remote == null || remote.getData() == null || (local != null && local.getVersion() >= remote.getVersion())) {
            r = local;
        }
        if (r != null && r.getData() != null) {
            loadDesktop(r);
        }
    }

    /** Reads a desktop record back: the mirror of DesktopSaveManager.createDesktopRecord. */
    void loadDesktop(DesktopRecord record) {
        // The version is taken before reading, so it stays set even if the data below cannot be
        // read.
        DesktopSaveManager.setDesktopVersion(record.getVersion());
        try {
            // The reads follow the order of the writes: main window state, then the root
            // environment, then binders until the stream ends.
            DesktopInputStream in = new DesktopInputStream(new GZIPInputStream(new ByteArrayInputStream(record.getData())));
            try {
                loadDesktop(in);
                BinderSpaceEnvironment.loadRootEnvironmentDesktop(in);
                // EOFException marks the normal end of the binder list, not an error.
                while (true) {
                    try {
                        in.readBinder(new DesktopInputStream.BinderResolver() {
                            public VisualBinder resolve(String name, BinderShortcut shortcut, String title) {
                                // The two fixed binders are found by component name. Others reopen
                                // through openBinder by shortcut id, and a saved id the library no
                                // longer has gives null.
                                if ("documentLibrary".equals(name)) {
                                    return documentLibrary;
                                } else if ("mailBox".equals(name)) {
                                    return mailBox;
                                }
                                for (BinderShortcut b : getAllBinderShortcuts()) {
                                    if (shortcut != null && b.getShortcutId() == shortcut.getShortcutId()) {
                                        return openBinder(b);
                                    }
                                }
                                return null;
                            }
                        });
                    } catch (EOFException e) {
                        break;
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // A read error is only logged; what was applied before it stays, and the rest of the
            // saved desktop is skipped.
            LOG.log(Level.WARNING, "saved desktop unreadable", e);
        }
    }

    /** Main window state, screen saver settings and language; loadDesktop reads them back. */
    public void saveDesktop(DesktopOutputStream out) throws IOException {
        // The write order is bounds, maximized flag, timeout, password flag, saver name, locale;
        // the private loadDesktop(DesktopInputStream) must read them in the same order.
        boolean max = (getExtendedState() & MAXIMIZED_BOTH) != 0;
        out.writeObject(getBounds());
        out.writeBoolean(max);
        out.writeInt(screenSaverTimeout);
        out.writeBoolean(isScreenSaverPassword);
        out.writeObject(ScreenSaverRegistryImpl.instance.getActiveScreenSaver().getName());
        out.writeObject(currentLocale());
    }

    private void loadDesktop(DesktopInputStream in) throws IOException, ClassNotFoundException {
        Rectangle bounds = (Rectangle) in.readObject();
        boolean max = in.readBoolean();
        screenSaverTimeout = in.readInt();
        isScreenSaverPassword = in.readBoolean();
        ScreenSaverRegistryImpl.instance.setActiveScreenSaver((String) in.readObject());
        Locale locale = (Locale) in.readObject();
        setBounds(bounds);
        setExtendedState(max ? MAXIMIZED_BOTH : NORMAL);
        // Switches only when the saved language differs, which spares a menu bar rebuild when it
        // is unchanged.
        if (!locale.equals(currentLocale())) {
            setCurrentLocale(locale);
        }
    }

    /** Builds the menu bar; called again after a language change. */
    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        bar.add(createFileMenu());
        bar.add(createSettingsMenu());
        bar.add(createCertificatesMenu());
        return bar;
    }

    /**
     * Certificates menu: the user's chains (the server's plus those imported earlier, kept in the
     * local cache, which alone can be removed; OK keeps them there) and the server's trusted ones.
     */
    JMenu createCertificatesMenu() {
        JMenu menu = new JMenu(lng("Certificates"));
        menu.add(menuItem(lng("Manage certificates..."), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Imported chains are a serialized CertPaths in the local cache item
                    // "usercerts"; no item means that none were imported yet.
                    LocalCacheItem cached = LocalCache.loadCacheItem("usercerts");
                    CertPaths imported = cached == null ? new CertPaths()
                            : (CertPaths) new ObjectInputStream(new ByteArrayInputStream(cached.getData())).readObject();
                    CertPaths server = ((ConnectionToServerImpl) connection).getCertificates();
                    // The server's chains come first, then imported chains not already present, so
                    // a chain held in both places is listed once.
                    CertPaths certs = server != null ? server : new CertPaths();
                    for (Certificate[] chain : imported.getCertificates()) {
                        if (!certs.contains(CAUtil.toX509CertArray(chain))) {
                            certs.add(CAUtil.toX509CertArray(chain));
                        }
                    }
                    // Only the imported chains are passed as removable; the server's own stay
                    // fixed in the dialog.
                    final ManageCertificatesDialog d = new ManageCertificatesDialog(certs,
                            Arrays.asList(imported.getCertificates()), DesktopMain.this, true, true);
                    d.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ev) {
                            // On "set", each removable chain still in the dialog's list is kept,
                            // and "usercerts" is overwritten with them, so chains removed in the
                            // dialog are forgotten.
                            if ("set".equals(ev.getActionCommand())) {
                                CertPaths keep = new CertPaths();
                                for (Certificate[] chain : d.getCertsCanRemove()) {
                                    if (d.getCertificates().contains(CAUtil.toX509CertArray(chain))) {
                                        keep.add(CAUtil.toX509CertArray(chain));
                                    }
                                }
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                                    out.writeObject(keep);
                                    // Closed before toByteArray so that the object stream's
                                    // buffered data reach bytes.
                                    out.close();
                                    LocalCache.saveCacheItem("usercerts", new LocalCacheItem(bytes.toByteArray(), null));
                                } catch (IOException ex) {
                                    LOG.log(Level.WARNING, "imported certificates not kept", ex);
                                }
                            }
                        }
                    });
                    d.setVisible(true);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, null, ex);
                    // Any failure to read, fetch or show certificates ends in this message instead
                    // of an open dialog.
                    KOptionPane.showMessageDialog(DesktopMain.this, String.valueOf(ex.getMessage()), lng("Certificates"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }));
        menu.add(menuItem(lng("Trusted certificates..."), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    new CertificatesPanel(DesktopMain.this, true).setCertificates(
                            new Certificates(((ConnectionToServerImpl) connection).getTrustedKeyStore()));
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, null, ex);
                    KOptionPane.showMessageDialog(DesktopMain.this, String.valueOf(ex.getMessage()), lng("Certificates"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }));
        return menu;
    }

    private JMenu createFileMenu() {
        JMenu file = new JMenu(lng("File"));
        file.add(menuItem(lng("Save desktop"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DesktopSaveManager.saveDesktopNow();
            }
        }));
        file.add(menuItem(lng("Log off"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                logOff();
            }
        }));
        file.addSeparator();
        file.add(menuItem(lng("Exit"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitProgram();
            }
        }));
        return file;
    }

    private JMenu createSettingsMenu() {
        JMenu settings = new JMenu(lng("Settings"));
        settings.add(menuItem(lng("Screen saver..."), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showScreenSaverSettings();
            }
        }));
        settings.add(createLanguageMenu());
        settings.add(menuItem(lng("Key shortcuts..."), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showKeyShortcuts();
            }
        }));
        return settings;
    }

    private static JMenuItem menuItem(String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        return item;
    }

    private JMenu createLanguageMenu() {
        JMenu menu = new JMenu(lng("Language"));
        String[] languages = null;
        try {
            // A failure is logged and leaves the language menu empty rather than breaking the menu
            // bar.
            languages = ((ConnectionToServerImpl) connection).supportedLng();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "no languages", e);
        }
        ButtonGroup group = new ButtonGroup();
        for (String tag : languages == null ? new String[0] : languages) {
            // Server tags may use underscores: "pt_BR" becomes "pt-BR" for Locale.forLanguageTag.
            final Locale l = Locale.forLanguageTag(tag.replace('_', '-'));
            // Each language is shown under its own name, in that language.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(l.getDisplayName(l));
            // Only the language part is compared, so with the current locale de_AT the item "de"
            // is selected.
            item.setSelected(l.getLanguage().equals(currentLocale().getLanguage()));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setCurrentLocale(l);
                }
            });
            group.add(item);
            menu.add(item);
        }
        return menu;
    }

    /** The screen saver settings; OK applies the saver, the password flag and the timeout. */
    private void showScreenSaverSettings() {
        // Not modal: a modal dialog would block input to the preview curtain over the main window.
        final JDialog dialog = new JDialog(this, lng("Screen saver"), false);
        // The content pane as parent: the panel hides itself while it changes the saver, and a
        // dialog packed at that moment would shrink to the buttons.
        final ScreenSaverDialogPanel panel = new ScreenSaverDialogPanel(dialog.getContentPane());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(lng("OK"));
        JButton cancel = new JButton(lng("Cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A timeout of 0 is refused in the same way as text that is not a number.
                    int timeout = panel.getScreenSaverTimeout();
                    if (timeout == 0) {
                        throw new NumberFormatException();
                    }
                    // Nothing is applied until the timeout passes, so a refused value leaves every
                    // setting as it was.
                    screenSaverTimeout = timeout;
                    isScreenSaverPassword = panel.getEnablePassword();
                    ScreenSaverRegistryImpl.instance.setActiveScreenSaver(panel.getActiveSSRI());
                    // Restarts the idle clock, so the new timeout counts from the moment OK was
                    // pressed.
                    setUserActivity();
                    DesktopSaveManager.saveDesktopSoon();
                    dialog.dispose();
                } catch (NumberFormatException ex) {
                    KOptionPane.showMessageDialog(dialog, lng("Enter the minutes (1 to 999)."), lng("Screen saver"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // Runs however the dialog was closed, and stops every preview still running inside
                // it.
                stopPreviews(dialog.getContentPane());
            }
        });
        // Packed again once the events queued so far have run, so that the final size includes
        // what the panel sets up after showing; centring uses that size.
        dialog.pack();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.pack();
                dialog.setLocationRelativeTo(DesktopMain.this);
            }
        });
        dialog.setVisible(true);
    }

    /** The key shortcuts panel in a modal dialog; closing it with unsaved changes asks to save them. */
    private void showKeyShortcuts() {
        final JDialog dialog = new JDialog(this, lng("Key shortcuts"), true);
        final KeyShortcutsPanel panel = new KeyShortcutsPanel(dialog.getContentPane());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        // Closing goes through the listener below, so that saveChanges(true) runs before the
        // dialog is disposed.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                panel.saveChanges(true);
                dialog.dispose();
            }
        });
        dialog.setSize(560, 420);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    private static void stopPreviews(Container c) {
        // Walks the whole component tree, but does not search inside a ScreenSaverPane it has
        // stopped.
        for (Component child : c.getComponents()) {
            if (child instanceof ScreenSaverPane) {
                ((ScreenSaverPane) child).stop();
            } else if (child instanceof Container) {
                stopPreviews((Container) child);
            }
        }
    }

    /** Switches the language: previousLocale() becomes the old one and listeners are told. */
    public static void setCurrentLocale(Locale locale) {
        // Read through currentLocale(), so the first switch records the JVM default as the
        // previous locale, not null.
        previousLocale = currentLocale();
        currentLocale = locale;
        Resources.fireLanguageChanged(locale);
        final DesktopMain main = instance;
        // Rebuilt only while a desktop is open; the rebuild is queued on the event dispatch thread
        // because callers may be on any thread.
        if (main != null && main.documentLibrary != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A new menu bar reads every label again through lng, in the new locale.
                    main.setJMenuBar(main.buildMenuBar());
                    main.documentLibrary.setTitle(lng("Document library"));
                    main.mailBox.setTitle(lng("Mail box"));
                    main.getRootPane().revalidate();
                }
            });
        }
    }

    /**
     * Checked each second: starts the curtain after screenSaverTimeout minutes without input.
     * Logged in is read from the callback's broker: the connection's own isLogin() waits for its
     * monitor, which a login holds while it asks the user (on this thread) about the password.
     */
    private static void checkScreenSaver() {
        DesktopMain main = instance;
        // Returns early without a visible window, with a timeout of 0 or less, without a callback
        // broker, or while a curtain is already up.
        if (main == null || !main.isVisible() || screenSaverTimeout <= 0 || Callback.getBroker() == null
                || ScreenSaverCurtain.hasCurtainWindow()) {
            return;
        }
        // Minutes are turned into milliseconds in long arithmetic: a timeout of 10 starts the
        // curtain after 600000 ms without input.
        if (System.currentTimeMillis() - userActivityIndicator >= screenSaverTimeout * 60000L) {
            ScreenSaverCurtain.showCurtain(main, ScreenSaverRegistryImpl.instance.getActiveScreenSaver(),
                    isScreenSaverPassword);
        }
    }

    /** Saves the desktop, logs off, clears the window and asks for a login again. */
    void logOff() {
        closeSession();
        // Frames are disposed and the desktop emptied, so the next openDesktop builds the binders
        // anew.
        for (JInternalFrame f : desktop.getAllFrames()) {
            f.dispose();
        }
        desktop.removeAll();
        documentLibrary = null;
        mailBox = null;
        // Hidden, not disposed: the next logIn reuses this instance.
        setVisible(false);
        // logIn loops over dialogs and server calls, so it runs on its own thread instead of
        // holding the event dispatch thread on which the menu action called logOff.
        new Thread(new Runnable() {
            public void run() {
                logIn();
            }
        }, "login").start();
    }

    private static void closeSession() {
        // Saves only while a desktop is open, and before stopManager.
        if (instance != null && instance.documentLibrary != null) {
            DesktopSaveManager.saveDesktopNow();
        }
        DesktopSaveManager.stopManager();
        try {
            // A failed log off is only logged, so log off and exit still go on.
            if (connection != null && connection.isLogin()) {
                ((ConnectionToServerImpl) connection).logoff();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "logoff failed", e);
        }
    }

    static void exitProgram() {
        closeSession();
        goodBye(0);
    }

    /** Ends the program with that exit code. */
    public static void goodBye(int exitCode) {
        // Stopped here too for paths that never reach closeSession, such as a failed connection or
        // a cancelled login.
        DesktopSaveManager.stopManager();
        System.exit(exitCode);
    }

    public static String lng(String key) {
        // Texts come from the bundle "Desktop"; a null text falls back to the key itself.
        String s = IntlObj.createMessage("Desktop", key);
        return s == null ? key : s;
    }

    public static ListenableCollection<BinderShortcut> getAllBinderShortcuts() {
        ConnectionToServer c = connection;
        synchronized (binderShortcuts) {
            // Reloads only when the logged-in user differs from the one cached. A login as another
            // user refills the list, while the same user again keeps the old one.
            String user = c == null ? null : c.getUserName();
            if (user != null && !user.equals(shortcutsOf) && c instanceof ConnectionToServerImpl) {
                // Cleared before loading. If loading fails, shortcutsOf is not updated, so the
                // next call tries again.
                binderShortcuts.clear();
                try {
                    for (BinderShortcut b : ((ConnectionToServerImpl) c).getDocLibraryTree()) {
                        binderShortcuts.add(b);
                    }
                    shortcutsOf = user;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "document library not loaded", e);
                }
            }
            // Every caller gets the same list object.
            return binderShortcuts;
        }
    }

    /** The binder's path in the document library: its folder, then its name, e.g. "/Sales/Orders". */
    public static String getPath(BinderShortcut binder) {
        // The given shortcut is swapped for the library's entry with the same id, whose path and
        // name are then used; if several match, the last one wins.
        for (BinderShortcut b : getAllBinderShortcuts()) {
            if (b.getShortcutId() == binder.getShortcutId()) {
                binder = b;
            }
        }
        String folder = binder.getPath() == null ? "" : binder.getPath();
        // A folder without a trailing slash gets one: folder "/Sales" and name "Orders" give
        // "/Sales/Orders", and a null folder gives "/Orders".
        return (folder.endsWith("/") ? folder : folder + "/") + binder.getBinderName();
    }

    public static Locale currentLocale() {
        return currentLocale != null ? currentLocale : Locale.getDefault();
    }

    public static Locale previousLocale() {
        return previousLocale;
    }

    /** A client property from the server (loadClientProperties); null when unknown. */
    public static String getString(String key) {
        ConnectionToServer c = connection;
        Properties p = clientProperties;
        // Reloads when nothing is cached or the cache belongs to another connection object.
        // Without a connected server it returns null and caches nothing, so a later call asks
        // again.
        if (p == null || propertiesOf != c) {
            p = null;
            if (c instanceof ConnectionToServerImpl && c.isConnected()) {
                try {
                    p = ((ConnectionToServerImpl) c).loadClientProperties();
                    clientProperties = p;
                    propertiesOf = c;
                } catch (Exception e) {
                    LOG.log(Level.FINE, "no client properties", e);
                }
            }
        }
        return p == null ? null : p.getProperty(key);
    }

    public static int getPropertyInt(String key, int defaultValue) {
        String s = getString(key);
        try {
            // Trimmed before parsing: " 42 " gives 42, while "4x" or a missing key gives
            // defaultValue.
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLastUserActivityMills() {
        return userActivityIndicator;
    }

    public static boolean isSetSheetManager() {
        return sheetManager;
    }

    public static ConnectionToServer getConnection() {
        return connection;
    }

    public static JInternalFrame[] getAllInternalFrame() {
        return instance == null ? new JInternalFrame[0] : instance.desktop.getAllFrames();
    }

    public static void setUserActivity() {
        userActivityIndicator = System.currentTimeMillis();
    }

    /** Keeps the server's wildcard reply for the transport handler that asked for it. */
    public static void registerWildCard(Object wildCard, Handler handler) {
        synchronized (wildCards) {
            // A newer reply for the same handler replaces the earlier one.
            wildCards.put(handler, wildCard);
        }
    }

    /** Runs task on the event dispatch thread and returns its result. */
    static <T> T onEdt(final Callable<T> task) {
        // On the event dispatch thread the task runs directly, since invokeAndWait would throw an
        // Error there.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                // Checked exceptions from the task come out wrapped in IllegalStateException, on
                // both paths.
                throw new IllegalStateException(e);
            }
        }
        final AtomicReference<T> result = new AtomicReference<T>();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.set(task.call());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch (Exception e) {
            // A task failure reaches here inside an InvocationTargetException from invokeAndWait
            // and is wrapped once more.
            throw new IllegalStateException(e);
        }
        // invokeAndWait has returned, so the value that the task set on the event dispatch thread
        // is visible here.
        return result.get();
    }

    /** The document library's shortcuts of the logged-in user. */
    private static class BinderShortcutList extends ArrayList<BinderShortcut> implements ListenableCollection<BinderShortcut> {

        private static final long serialVersionUID = 1L;
    }
}
