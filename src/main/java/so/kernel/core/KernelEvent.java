/*
 * Identifies a kernel event by an integer id, which also serves as its hash code.
 */
package so.kernel.core;

import java.io.Serializable;

/**
 * An event of the kernel, known by its id.
 */
public class KernelEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;

    protected KernelEvent() {
        this(0);
    }

    public KernelEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact runtime classes, so a subclass instance is never equal to a plain
        // KernelEvent with the same id.
        return o != null && o.getClass() == getClass() && ((KernelEvent) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
