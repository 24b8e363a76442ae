package so.kernel.core;

import java.io.Serializable;

/**
 * An entry of the document library: shortcut id, the binder it opens and its path in the library
 * tree (folders separated by '/').
 */
public class BinderShortcut implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int shortcutId;
    private final String binderName;
    private final String path;

    public BinderShortcut(int shortcutId, String binderName, String path) {
        this.shortcutId = shortcutId;
        this.binderName = binderName;
        this.path = path;
    }

    public int getShortcutId() {
        return shortcutId;
    }

    public Object getBinderName() {
        return binderName;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return binderName;
    }
}
