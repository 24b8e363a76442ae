package so.kernel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import so.i18n.MultiLinguisticListener;

/**
 * Keeps the listeners told about a language change. They are held weakly, so a page that is gone
 * drops out by itself.
 */
public class Resources {

    private static final Set<MultiLinguisticListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<MultiLinguisticListener, Boolean>());

    protected Resources() {
    }

    public static void addMultiLinguisticListener(MultiLinguisticListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeMultiLinguisticListener(MultiLinguisticListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Calls languageChanged on every registered listener, outside the lock. */
    public static void fireLanguageChanged(Locale locale) {
        List<MultiLinguisticListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<MultiLinguisticListener>(listeners);
        }
        for (MultiLinguisticListener l : copy) {
            if (l != null) {
                l.languageChanged(locale);
            }
        }
    }
}
