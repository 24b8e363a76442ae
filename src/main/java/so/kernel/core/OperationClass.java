/*
 * Names a group of operations; the array passed in is stored and returned as the same instance.
 */
package so.kernel.core;

/**
 * A named group of operations.
 */
public class OperationClass extends AbstractOperation {

    private static final long serialVersionUID = 1L;
    private final Operation[] operations;

    public OperationClass(String name, Operation[] operations) {
        super(name, false);
        this.operations = operations;
    }

    public Operation[] getOperations() {
        return operations;
    }
}
