package so.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import so.i18n.cache.Resource;
import so.kernel.client.DesktopMain;

/**
 * Texts of message bundles in the current locale.
 */
public class IntlObj {

    private IntlObj() {
    }

    /** The text of key in the bundle for DesktopMain.currentLocale(); the key itself when missing. */
    public static String createMessage(String bundle, String key) {
        Locale locale = DesktopMain.currentLocale();
        try {
            ResourceBundle rb = (ResourceBundle) Resource.getResource(bundle, locale == null ? Locale.getDefault() : locale);
            return rb.containsKey(key) ? rb.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
