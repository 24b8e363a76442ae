package so.kernel.client.skinParsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import so.kernel.client.DesktopMain;
import so.kernel.client.shortcuts.BinderKeyShortcut;
import so.kernel.client.shortcuts.OperationKeyShortcut;
import so.kernel.client.shortcuts.ShortcutConfig;

/**
 * The user's defined key shortcuts, kept in the user's application preferences on the server
 * (a serialized set of {@link ShortcutConfig}).
 */
public class KeyboardShortcutParser {

    static final String PREFERENCES_NAME = "KeyboardShortcuts";
    static final int PREFERENCES_VERSION = 1;
    private static volatile boolean blockProcessKeyEvent;

    private KeyboardShortcutParser() {
    }

    /** Suspends (true) or resumes the handling of shortcut keys, e.g. while logging in. */
    public static void setBlockProcessKeyEvent(boolean block) {
        blockProcessKeyEvent = block;
    }

    /**
     * Puts the saved combinations into the operations of the given binders (keyed by shortcut id);
     * saved ones of binders or operations not given are skipped.
     */
    public static Map<String, BinderKeyShortcut> populateDefindeShortcuts(Map<String, BinderKeyShortcut> binders) {
        for (ShortcutConfig config : loadDefinedShortcuts()) {
            BinderKeyShortcut binder = binders.get(Integer.toString(config.getShortcutId()));
            OperationKeyShortcut operation = binder == null ? null : binder.getOperationShortcut(config.getOperationName());
            if (operation != null) {
                operation.setKey(config.getKey());
                operation.setModifiers(config.getModifiers());
            }
        }
        return binders;
    }

    /**
     * Stores the defined shortcuts (null: none) as the user's preferences.
     *
     * @return true if the server stored them
     */
    public static boolean saveDefinedShortcuts(Set<ShortcutConfig> shortcuts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(shortcuts == null ? new HashSet<ShortcutConfig>() : new HashSet<ShortcutConfig>(shortcuts));
            out.close();
            return DesktopMain.getConnection().saveAppPreferences(PREFERENCES_VERSION, PREFERENCES_NAME, bytes.toByteArray());
        } catch (Exception e) {
            Logger.getLogger(KeyboardShortcutParser.class.getName()).log(Level.WARNING, "saveDefinedShortcuts", e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<ShortcutConfig> loadDefinedShortcuts() {
        try {
            byte[] bytes = DesktopMain.getConnection().loadAppPreferences(PREFERENCES_VERSION, PREFERENCES_NAME, null);
            if (bytes != null) {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                return (Set<ShortcutConfig>) in.readObject();
            }
        } catch (Exception e) {
            Logger.getLogger(KeyboardShortcutParser.class.getName()).log(Level.WARNING, "populateDefindeShortcuts", e);
        }
        return new HashSet<ShortcutConfig>();
    }
}
