/*
 * Holds one binder's keyboard shortcut data: its shortcut id, name, optional display path, and one
 * OperationKeyShortcut per operation name. KeyShortcutsPanel builds one for each binder the user
 * may access, adds an entry for each operation that can be bound, and later reads the entries back
 * to fill the tree and to save them. Display and ordering both go through toString, which prefers
 * the path over the name.
 */
package so.kernel.client.shortcuts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains shotcuts details of the binder. Includes id,binder name and operation list
 *
 */
public class BinderKeyShortcut implements Comparable<Object> {
    private final String binderName;
    private final int shortcutID;
    /**
     * Keyed by operation name, so adding a second shortcut with the same name replaces the first;
     * iteration order follows the HashMap.
     */
    private final Map<String, OperationKeyShortcut> operationKeyShortcuts = new HashMap<String, OperationKeyShortcut>();
    /**
     * Optional; when null or empty, toString falls back to the binder name.
     */
    private String path;

    public BinderKeyShortcut(int shortcutID, String binderName) {
        this.binderName = binderName;
        this.shortcutID = shortcutID;
    }

    public String getBinderName() {
        return binderName;
    }

    public int getShortcutID() {
        return shortcutID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addKeyShortcut(OperationKeyShortcut operationKeyShortcut) {
        operationKeyShortcuts.put(operationKeyShortcut.getOperationName(), operationKeyShortcut);
    }


    public int getOperationShortcutsCount() {
        return operationKeyShortcuts.size();
    }

    /**
     * Returns null, not an empty array, when no operation was added, and callers check for that.
     * Element order is the map's value order, not sorted.
     */
    public OperationKeyShortcut[] getOperationShortcuts() {
        OperationKeyShortcut[] result = null;
        if (!operationKeyShortcuts.isEmpty()) {
            Iterator<OperationKeyShortcut> iterator = operationKeyShortcuts.values().iterator();
            result = new OperationKeyShortcut[operationKeyShortcuts.size()];
            int j = 0;
            while (iterator.hasNext()) result[j++] = iterator.next();
        }
        return result;
    }

    public boolean containsKeyShortcut(OperationKeyShortcut keyShortcut) {
        return containsKeyShortcut(keyShortcut.getOperationName());
    }

    public boolean containsKeyShortcut(String operationName) {
        if (operationKeyShortcuts != null) {
            return operationKeyShortcuts.containsKey(operationName);
        }
        return false;
    }

    public OperationKeyShortcut getOperationShortcut(String operationName) {
        return operationKeyShortcuts.get(operationName);
    }

    public int haschCode() {
        return shortcutID;
    }

    @Override
    public String toString() {
        // Example: a path "Sales/Orders" is shown as that path; a null or empty path shows the
        // binder name instead.
        return path != null && path.length()>0 ? path : binderName;
    }

    @Override
    public int compareTo(Object o) {
        // Compares display strings, so binders sort by path when one is set and by name otherwise;
        // o must not be null because its toString is called.
        return this.toString().compareTo(o.toString());
    }
}
