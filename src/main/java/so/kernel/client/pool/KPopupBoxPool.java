package so.kernel.client.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import so.swing.KPopupBox;

/**
 * Hands out KPopupBoxs: one given back with release, else a new one.
 */
public class KPopupBoxPool {

    private final Deque<KPopupBox> free = new ArrayDeque<KPopupBox>();

    public KPopupBoxPool() {
    }

    public synchronized KPopupBox getKPopupBox() {
        KPopupBox c = free.poll();
        return c != null ? c : new KPopupBox();
    }

    /** Gives a control back; it must no longer be on a page. */
    public synchronized void release(KPopupBox c) {
        if (c.getParent() == null && !free.contains(c)) {
            free.push(c);
        }
    }
}
