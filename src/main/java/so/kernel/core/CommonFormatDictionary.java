/*
 * Serializable holder of the server's format dictionary, keeping format names in insertion order.
 */
package so.kernel.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's format dictionary: format name to definition string (syntax: see
 * so.kernel.client.FormatDictionary).
 */
public class CommonFormatDictionary implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, String> formats;

    public CommonFormatDictionary(Map<String, String> formats) {
        // Copies the map so later changes by the caller do not reach the dictionary; a null map
        // throws NullPointerException.
        this.formats = new LinkedHashMap<String, String>(formats);
    }

    public Map<String, String> getFormats() {
        // A read-only view: attempts to change it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(formats);
    }
}
