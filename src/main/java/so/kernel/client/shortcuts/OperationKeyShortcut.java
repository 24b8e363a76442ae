package so.kernel.client.shortcuts;

import java.awt.event.KeyEvent;

/**
 * The key combination of one operation: a key code and the extended modifier mask
 * (InputEvent.*_DOWN_MASK). Equal when key and modifiers are equal, whatever the operation, so a
 * set of them finds a combination already in use. Its text is the combination, e.g. "Ctrl+Shift+S".
 */
public class OperationKeyShortcut {

    private final String operationName;
    private int key;
    private Integer modifiers;

    public OperationKeyShortcut(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The key code, 0 when none. */
    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    /** The modifier mask, 0 when none. */
    public int getModifier() {
        return modifiers == null ? 0 : modifiers;
    }

    /** The modifier mask, null when no combination was recorded. */
    public Integer getModifiers() {
        return modifiers;
    }

    public void setModifiers(Integer modifiers) {
        this.modifiers = modifiers;
    }

    public void clear() {
        key = 0;
        modifiers = null;
    }

    public OperationKeyShortcut cloneOperationKeyShortcut() {
        OperationKeyShortcut copy = new OperationKeyShortcut(operationName);
        copy.key = key;
        copy.modifiers = modifiers;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OperationKeyShortcut && ((OperationKeyShortcut) o).key == key
                && ((OperationKeyShortcut) o).getModifier() == getModifier();
    }

    @Override
    public int hashCode() {
        return key * 31 + getModifier();
    }

    @Override
    public String toString() {
        String mods = KeyEvent.getModifiersExText(getModifier());
        if (key == 0) {
            return mods;
        }
        return mods.length() > 0 ? mods + "+" + KeyEvent.getKeyText(key) : KeyEvent.getKeyText(key);
    }
}
