package so.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug and warning messages, through java.util.logging.
 */
public class DebugOutput {

    private static final Logger LOG = Logger.getLogger("so.debug");

    private DebugOutput() {
    }

    public static void print(String message) {
        LOG.fine(message);
    }

    public static void warning(String message) {
        LOG.warning(message);
    }

    /**
     * A level given as a number or a java.util.logging level name; 0 when null or unknown.
     */
    public static int parseLevel(String level) {
        if (level == null) {
            return 0;
        }
        try {
            return Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            try {
                return Level.parse(level.trim().toUpperCase()).intValue();
            } catch (IllegalArgumentException ex) {
                return 0;
            }
        }
    }
}
