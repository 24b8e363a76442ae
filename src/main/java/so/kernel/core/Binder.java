package so.kernel.core;

/**
 * An open binder; holds the transaction it works in, if any.
 */
public class Binder {

    private Transaction transaction;

    public Transaction getTransaction() {
        return transaction;
    }
}
