package so.kernel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assertions that report a broken condition and let the caller go on.
 */
public class Util {

    private static final Logger LOG = Logger.getLogger(Util.class.getName());

    private Util() {
    }

    public static void _assert(boolean condition) {
        _assert(condition, "Assertion failed");
    }

    public static void _assert(boolean condition, String message) {
        if (!condition) {
            LOG.log(Level.WARNING, message, new AssertionError(message));
        }
    }
}
