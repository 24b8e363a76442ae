package so.kernel.core;

/**
 * A single operation with the id that access rights are checked by.
 */
public class Operation extends AbstractOperation {

    private static final long serialVersionUID = 1L;
    private final int id;

    public Operation(int id, String name, boolean knownIED) {
        super(name, knownIED);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
