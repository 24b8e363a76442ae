/*
 * Wraps an array of operations for serialization.
 */
package so.kernel.core;

import java.io.Serializable;

/**
 * The operations valid for a binder.
 */
public class Operations implements Serializable {

    private static final long serialVersionUID = 1L;
    private final AbstractOperation[] operations;

    public Operations(AbstractOperation[] operations) {
        this.operations = operations;
    }

    public AbstractOperation[] toArray() {
        // Shallow copy, so callers can change the returned array, but the operation objects
        // themselves are shared.
        return operations.clone();
    }
}
