package so.kernel.client.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import so.swing.KTextField;

/**
 * Hands out KTextFields: one given back with release, else a new one.
 */
public class KTextFieldPool {

    private final Deque<KTextField> free = new ArrayDeque<KTextField>();

    public KTextFieldPool() {
    }

    public synchronized KTextField getKTextField() {
        KTextField c = free.poll();
        return c != null ? c : new KTextField();
    }

    /** Gives a control back; it must no longer be on a page. */
    public synchronized void release(KTextField c) {
        if (c.getParent() == null && !free.contains(c)) {
            free.push(c);
        }
    }
}
