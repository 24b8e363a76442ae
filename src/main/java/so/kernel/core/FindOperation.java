package so.kernel.core;

/**
 * The search operation of a binder.
 */
public class FindOperation extends Operation {

    private static final long serialVersionUID = 1L;

    public FindOperation(int id, String name) {
        super(id, name, false);
    }
}
