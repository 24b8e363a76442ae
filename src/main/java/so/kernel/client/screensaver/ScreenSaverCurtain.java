/*
 * Covers the screen with screen-saver windows and removes them again on user input, optionally
 * only after the user re-enters the password. showCurtain builds one JWindow per screen device in
 * window mode, or one over the root and each of its visible owned windows otherwise. Each curtain
 * holds a ScreenSaverPane, and all of them share the static lists and flags here. Any key, mouse
 * button or mouse movement on a curtain goes through stopIt, which ignores input in the first
 * second, lets one caller through at a time, runs the password loop when required, and then calls
 * stop to dispose everything and refresh DesktopMain's activity timestamps.
 */
package so.kernel.client.screensaver;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JWindow;

import so.kernel.client.BiometricVerfier;
import so.kernel.client.CallbackImpl;
import so.kernel.client.ConnectionToServerImpl;
import so.kernel.client.DesktopMain;
import so.swing.KOptionPane;

public class ScreenSaverCurtain {
    /**
     * Curtains currently showing; a non-empty list is what hasCurtainWindow reports and what makes
     * a second showCurtain return early.
     */
    private static List<JWindow> curtains = new ArrayList<>();
    
    /**
     * Panes kept alongside curtains so stop can halt each saver before the windows are disposed.
     */
    private static List<ScreenSaverPane> mySaverPanes = new ArrayList<>();
    
    /**
     * Milliseconds when the latest curtain was created or the password dialog was cancelled; 0
     * means no curtain is up, and stopIt ignores input until 1000 ms after this moment.
     */
    private static long time = 0L;
    
    /**
     * Copied from showCurtain's argument and reset to false by stop.
     */
    private static boolean passwordProtected = false;
    
    /**
     * Field of the open password dialog, kept so stop can find and dispose that dialog's window;
     * null when no dialog is open.
     */
    private static JPasswordField passwordField = null;
    
    private static boolean passwordDialogVisible = false;
    
    /**
     * Read only when the next curtain is built: true covers every screen device, false covers only
     * the root window and its visible owned windows.
     */
    private static boolean windowMode = false;
    
    public static void setWindowMode(boolean w) {
        windowMode = w;
    }
    
    /**
     * Does nothing when root is null, while the timeout dialog is visible, or when curtains are
     * already up, so repeated calls never stack curtains.
     */
    public static void showCurtain(Window root, ScreenSaver screenSaver, boolean passwordRequired) {
        if (root != null) {
            if (CallbackImpl.isTimeoutDialogVisible())
                return; 
            if (hasCurtainWindow())
                return; 
            passwordProtected = passwordRequired;
            GraphicsEnvironment ge = 
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            if (windowMode) {
                GraphicsDevice[] gd = ge.getScreenDevices();
                int j = gd.length;
                // Walks the devices from last to first: with two devices the test sees j=2 then
                // j=1, so the body runs for j=1 and then j=0.
                while (0 < j--) {
                    GraphicsConfiguration gc = gd[j].getDefaultConfiguration();
                    // The curtain is owned by root but placed on this device's configuration, and
                    // the bounds below make it cover that whole screen.
                    JWindow curtain = new JWindow(root, gc);
                    curtains.add(curtain);
                    // Each pane gets its own cloneScreenSaver result rather than the instance
                    // passed in.
                    ScreenSaverPane mySaverPane = new ScreenSaverPane(screenSaver
                            .cloneScreenSaver());
                    mySaverPanes.add(mySaverPane);
                    curtain.setContentPane(mySaverPane);
                    curtain.setBounds(gc.getBounds());
                    // Set again for each curtain, so the one-second grace period counts from the
                    // last curtain created.
                    time = System.currentTimeMillis();
                    curtain.addWindowListener(myWindowListener);
                    // Key events, mouse presses, clicks, releases and any movement all end the
                    // saver; only enter and exit are ignored.
                    curtain.addKeyListener(new KeyListener() {
                                public void keyTyped(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void keyPressed(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void keyReleased(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }
                            });
                    curtain.addMouseListener(new MouseListener() {
                                public void mouseClicked(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mousePressed(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseReleased(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseEntered(MouseEvent e) {}

                                public void mouseExited(MouseEvent e) {}
                            });
                    curtain.addMouseMotionListener(new MouseMotionListener() {
                                public void mouseDragged(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseMoved(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }
                            });
                    curtain.setVisible(true);
                } 
            } else {
                // If root is hidden the list stays empty, no curtain is made, and hasCurtainWindow
                // stays false, so the saver is effectively not shown.
                List<Window> coveredWindows = new ArrayList<>();
                if (root.isVisible()) {
                    coveredWindows.add(root);
                    Window[] w = root.getOwnedWindows();
                    for (int i = 0; i < w.length; i++) {
                        if (w[i].isVisible())
                            coveredWindows.add(w[i]); 
                    } 
                } 
                for (Window w : coveredWindows) {
                    JWindow curtain = new JWindow(w);
                    curtains.add(curtain);
                    ScreenSaverPane mySaverPane = new ScreenSaverPane(screenSaver.
                            cloneScreenSaver());
                    mySaverPanes.add(mySaverPane);
                    curtain.setContentPane(mySaverPane);
                    // Copies the covered window's bounds so the curtain lies exactly over it, not
                    // over the whole screen.
                    curtain.setBounds(w.getBounds());
                    time = System.currentTimeMillis();
                    curtain.addWindowListener(myWindowListener);
                    curtain.addKeyListener(new KeyListener() {
                                public void keyTyped(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void keyPressed(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void keyReleased(KeyEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }
                            });
                    curtain.addMouseListener(new MouseListener() {
                                public void mouseClicked(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mousePressed(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseReleased(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseEntered(MouseEvent e) {}

                                public void mouseExited(MouseEvent e) {}
                            });
                    curtain.addMouseMotionListener(new MouseMotionListener() {
                                public void mouseDragged(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }

                                public void mouseMoved(MouseEvent e) {
                                    ScreenSaverCurtain.stopIt();
                                }
                            });
                    curtain.setVisible(true);
                } 
            } 
        } 
    }
    
    public static synchronized boolean hasCurtainWindow() {
        return !curtains.isEmpty();
    }
    
    /**
     * Closing any single curtain window stops the whole saver.
     */
    private static WindowListener myWindowListener = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ScreenSaverCurtain.stop();
            }
        };
    
    /**
     * Stamps userActivityIndicator even when no curtain is up. With curtains, it closes the
     * password dialog window, stops every pane, then disposes every curtain. It then resets time,
     * the password flag and the dialog flag, so the next showCurtain starts clean.
     */
    public static synchronized void stop() {
        DesktopMain.userActivityIndicator = System.currentTimeMillis();
        if (hasCurtainWindow()) {
            for (JWindow curtain : curtains)
                curtain.removeWindowListener(myWindowListener); 
            if (passwordField != null) {
                Window w = KOptionPane.getParentWindow(passwordField);
                if (w != null)
                    w.dispose(); 
                passwordField = null;
            } 
            for (ScreenSaverPane mySaverPane : mySaverPanes)
                mySaverPane.stop(); 
            DesktopMain.setUserActivity();
            mySaverPanes.clear();
            for (JWindow curtain : curtains)
                curtain.dispose(); 
            curtains.clear();
            time = 0L;
            passwordProtected = false;
            passwordDialogVisible = false;
            DesktopMain.userActivityIndicator = System.currentTimeMillis();
        } 
    }
    
    /**
     * Gate for stopIt: true while one caller is checking the password or stopping, so events
     * arriving meanwhile return at once instead of opening a second dialog.
     */
    private static boolean enter = false;
    
    /**
     * Test-and-set under the class lock: returns true only to the caller that found the gate open,
     * and closes it either way.
     */
    private static synchronized boolean enterCS() {
        boolean rslt = enter;
        enter = true;
        return !rslt;
    }
    
    private static synchronized void leaveCS() {
        enter = false;
    }
    
    /**
     * Example: a curtain created at 10,000 ms ignores a mouse move at 10,400 and acts on one at
     * 11,000. If the password check is cancelled, it returns without stopping. The finally block
     * reopens the gate on every path.
     */
    private static void stopIt() {
        if (time != 0L && System.currentTimeMillis() - time >= 1000L) {
            if (!enterCS())
                return; 
            try {
                if (passwordProtected && 
                    !runPasswordProtection())
                    return; 
                stop();
            } finally {
                leaveCS();
            } 
        } 
    }
    
    /**
     * Repeats the dialog while it returns FALSE (wrong or empty password). It returns true on
     * TRUE. On cancel (null) it restarts the one-second grace period and returns false, leaving
     * the curtain up.
     */
    private static boolean runPasswordProtection() {
        Boolean b;
        while (true) {
            b = displayPasswordDlg();
            if (b == null) {
                time = System.currentTimeMillis();
                return false;
            } 
            if (Boolean.TRUE.equals(b)) {
                break;
            }
        } 
        return true;
    }
    
    /**
     * Returns TRUE for OK with a non-empty password that the connection accepts, FALSE for OK with
     * an empty or wrong one, and null for any other dialog result. Biometric input is started with
     * argument 2 before the modal dialog and stopped once it returns.
     */
    private static Boolean displayPasswordDlg() {
        Object[] message = new Object[2];
        passwordField = new JPasswordField();
        message[0] = "Please, re-enter your password";
        message[1] = passwordField;
        passwordDialogVisible = true;
        BiometricVerfier.startBiometricPasswordDialog(2);
        int result = KOptionPane.showOptionDialog(
                DesktopMain.sharedInstance(), message, "Password", KOptionPane.OK_CANCEL_OPTION,
                KOptionPane.QUESTION_MESSAGE, null, null, null);
        BiometricVerfier.stopBiometricPasswordDialog();
        passwordDialogVisible = false;
        if (result == KOptionPane.OK_OPTION) {
            // Reads the field from message rather than the static field, which stop can reset to
            // null while the dialog is open.
            JPasswordField pf = (JPasswordField)message[1];
            char[] ch = pf.getPassword();
            if (ch != null && ch.length > 0) {
                String passwd = new String(ch);
                ConnectionToServerImpl connection = (ConnectionToServerImpl)DesktopMain.getConnection();
                if (connection.passwordEquals(passwd))
                    return Boolean.TRUE; 
            } 
            return Boolean.FALSE;
        } 
        return null;
    }
    
    /**
     * True only while displayPasswordDlg's modal dialog is on screen.
     */
    public static boolean isPasswordDialogVisible() {
        return passwordDialogVisible;
    }
}
