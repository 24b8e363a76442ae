package so.kernel.client.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import so.swing.KTextAreaScroll;

/**
 * Hands out KTextAreaScrolls: one given back with release, else a new one.
 */
public class KTextAreaScrollPool {

    private final Deque<KTextAreaScroll> free = new ArrayDeque<KTextAreaScroll>();

    public KTextAreaScrollPool() {
    }

    public synchronized KTextAreaScroll getKTextAreaScroll() {
        KTextAreaScroll c = free.poll();
        return c != null ? c : new KTextAreaScroll();
    }

    /** Gives a control back; it must no longer be on a page. */
    public synchronized void release(KTextAreaScroll c) {
        if (c.getParent() == null && !free.contains(c)) {
            free.push(c);
        }
    }
}
