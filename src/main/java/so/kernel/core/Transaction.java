package so.kernel.core;

import java.io.Serializable;

/**
 * A server transaction, known by its id; it also names the operation it was started for.
 */
public class Transaction implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final AbstractOperation operation;

    public Transaction(int id, AbstractOperation operation) {
        this.id = id;
        this.operation = operation;
    }

    public int getId() {
        return id;
    }

    public AbstractOperation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transaction && ((Transaction) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
