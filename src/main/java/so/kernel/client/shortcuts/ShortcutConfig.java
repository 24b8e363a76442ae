package so.kernel.client.shortcuts;

import java.io.Serializable;

/**
 * A defined key combination as it is stored in the user's preferences: key and modifiers of an
 * operation of a binder.
 */
public class ShortcutConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int key;
    private final Integer modifiers;
    private final int shortcutId;
    private final String binderName;
    private String operationName;
    private String path;

    public ShortcutConfig(int key, Integer modifiers, int shortcutId, String binderName) {
        this.key = key;
        this.modifiers = modifiers;
        this.shortcutId = shortcutId;
        this.binderName = binderName;
    }

    public int getKey() {
        return key;
    }

    public Integer getModifiers() {
        return modifiers;
    }

    public int getShortcutId() {
        return shortcutId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String name) {
        this.operationName = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
