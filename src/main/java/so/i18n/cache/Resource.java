package so.i18n.cache;

import java.io.ByteArrayInputStream;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import so.kernel.client.DesktopMain;
import so.kernel.core.ConnectionToServer;

/**
 * Message bundles loaded from the server (ConnectionToServer.getBundle, key=value text) and kept
 * per bundle name and locale. A bundle the server does not have is kept as an empty one.
 */
public class Resource {

    private static final Map<String, ResourceBundle> CACHE = new ConcurrentHashMap<String, ResourceBundle>();
    private static final ResourceBundle EMPTY = new ListResourceBundle() {

        @Override
        protected Object[][] getContents() {
            return new Object[0][];
        }
    };

    private Resource() {
    }

    /**
     * The bundle (a ResourceBundle); MissingResourceException when there is no connection or the
     * server cannot be asked.
     */
    public static Object getResource(String bundle, Locale locale) {
        String key = bundle + "_" + locale;
        ResourceBundle rb = CACHE.get(key);
        if (rb != null) {
            return rb;
        }
        ConnectionToServer c = DesktopMain.getConnection();
        if (c == null || !c.isConnected()) {
            throw new MissingResourceException("No connection to load the bundle from", bundle, "");
        }
        try {
            byte[] b = c.getBundle(bundle, locale, null);
            rb = b == null ? EMPTY : new PropertyResourceBundle(new ByteArrayInputStream(b));
        } catch (Exception e) {
            throw missing(bundle, e);
        }
        CACHE.put(key, rb);
        return rb;
    }

    private static MissingResourceException missing(String bundle, Exception e) {
        MissingResourceException m = new MissingResourceException("Cannot load the bundle: " + e, bundle, "");
        m.initCause(e);
        return m;
    }
}
