package so.kernel.core;

import java.io.Serializable;

/**
 * An operation of a binder (or a group of them), known by its name.
 */
public abstract class AbstractOperation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean knownIED;

    protected AbstractOperation(String name, boolean knownIED) {
        this.name = name;
        this.knownIED = knownIED;
    }

    public String getName() {
        return name;
    }

    /** True when the operation works on a known document instance. */
    public boolean isKnownIED() {
        return knownIED;
    }

    @Override
    public String toString() {
        return name;
    }
}
