package so.swing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a KSpinBox steps through. This default holds an empty list; subclasses compute their
 * values by overriding getSize, getElementAt and indexOf.
 */
public class DefaultSpinBoxModel {

    private final List<Object> values = new ArrayList<Object>();

    public DefaultSpinBoxModel() {
    }

    public int getSize() {
        return values.size();
    }

    public Object getElementAt(int index) {
        return values.get(index);
    }

    /** The index of value, -1 when not present. */
    public int indexOf(Object value) {
        return values.indexOf(value);
    }
}
