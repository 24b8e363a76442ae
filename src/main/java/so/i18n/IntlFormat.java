package so.i18n;

import java.text.MessageFormat;

/**
 * Bundle texts with arguments (MessageFormat patterns).
 */
public class IntlFormat {

    private IntlFormat() {
    }

    /** args: one argument, or an Object[] of them. */
    public static String createMessage(String bundle, String key, Object args) {
        Object[] a = args instanceof Object[] ? (Object[]) args : new Object[]{args};
        return MessageFormat.format(IntlObj.createMessage(bundle, key), a);
    }
}
