/*
 * Caches one Properties set per name in USED, loading it from the server the first time get asks
 * for it and keeping it for the rest of the run. setProperty marks a set as changed. save sends
 * the stored properties back and clears that mark only when the server reports success. Access to
 * the cache is synchronized on the class, and access to each set's values is synchronized on the
 * instance.
 */
package so.kernel.client.appprefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.client.DesktopMain;
import so.kernel.core.ConnectionToServer;

/**
 * Named application preferences (key = value) kept on the server per user; loaded on first use and
 * saved with the desktop when changed.
 */
public class AppsPreferences {

    private static final int VERSION = 1;
    /**
     * Insertion order keeps getUsedProviders in the order the names were first asked for.
     */
    private static final Map<String, AppsPreferences> USED = new LinkedHashMap<String, AppsPreferences>();
    private final String name;
    private final Properties values = new Properties();
    private boolean changed;

    private AppsPreferences(String name) {
        this.name = name;
    }

    /** The preferences of that name, loaded from the server on first use. */
    public static synchronized AppsPreferences get(String name) {
        AppsPreferences p = USED.get(name);
        if (p == null) {
            p = new AppsPreferences(name);
            ConnectionToServer c = DesktopMain.getConnection();
            try {
                // With no connection, a null reply or a failed load, the set stays empty but is
                // still cached, so a later get does not ask again.
                byte[] b = c == null ? null : c.loadAppPreferences(VERSION, name, null);
                if (b != null) {
                    p.values.load(new ByteArrayInputStream(b));
                }
            } catch (Exception e) {
                Logger.getLogger(AppsPreferences.class.getName()).log(Level.WARNING, "Cannot load preferences " + name, e);
            }
            USED.put(name, p);
        }
        return p;
    }

    public static synchronized Collection<AppsPreferences> getUsedProviders() {
        // Returns a copy, so callers can iterate while get adds names.
        return new ArrayList<AppsPreferences>(USED.values());
    }

    public synchronized String getProperty(String key) {
        return values.getProperty(key);
    }

    public synchronized void setProperty(String key, String value) {
        values.setProperty(key, value);
        changed = true;
    }

    /** Sends the preferences to the server when they changed since the last save. */
    public synchronized void save() {
        ConnectionToServer c = DesktopMain.getConnection();
        // Nothing is sent when the set is unchanged or there is no connection.
        if (!changed || c == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            values.store(out, name);
            // A false reply keeps changed set, so the next save retries; an exception also leaves
            // it set.
            changed = !c.saveAppPreferences(VERSION, name, out.toByteArray());
        } catch (Exception e) {
            Logger.getLogger(AppsPreferences.class.getName()).log(Level.WARNING, "Cannot save preferences " + name, e);
        }
    }
}
