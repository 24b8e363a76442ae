package so.kernel.client.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import so.swing.KComboBox;

/**
 * Hands out KComboBoxs: one given back with release, else a new one.
 */
public class KComboBoxPool {

    private final Deque<KComboBox> free = new ArrayDeque<KComboBox>();

    public KComboBoxPool() {
    }

    public synchronized KComboBox getKComboBox() {
        KComboBox c = free.poll();
        return c != null ? c : new KComboBox();
    }

    /** Gives a control back; it must no longer be on a page. */
    public synchronized void release(KComboBox c) {
        if (c.getParent() == null && !free.contains(c)) {
            free.push(c);
        }
    }
}
