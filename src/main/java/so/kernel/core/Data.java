package so.kernel.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * A named element of a document's data: a field ({@link DataField}) or a set of them
 * ({@link DataSet}). Listeners (facets) are transient and are not saved or sent.
 */
public class Data implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Field states; facets style their control after them. */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_WARNING = 2;
    private final String name;
    protected Object content;
    private int state = STATE_NORMAL;
    DataSet parent;
    private transient PropertyChangeSupport listeners;

    protected Data() {
        this(null);
    }

    public Data(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getContent() {
        return content;
    }

    public DataSet getParent() {
        return parent;
    }

    public int getState() {
        return state;
    }

    /** STATE_NORMAL, STATE_ERROR or STATE_WARNING; listeners hear "state". */
    public void setState(int state) {
        int old = this.state;
        this.state = state;
        firePropertyChange("state", old, state);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) {
            listeners = new PropertyChangeSupport(this);
        }
        listeners.addPropertyChangeListener(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (listeners != null) {
            listeners.removePropertyChangeListener(l);
        }
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        PropertyChangeSupport l = listeners;
        if (l != null) {
            l.firePropertyChange(property, oldValue, newValue);
        }
    }

    @Override
    public String toString() {
        return name + "=" + content;
    }
}
