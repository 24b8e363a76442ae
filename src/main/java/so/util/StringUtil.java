package so.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }
}
