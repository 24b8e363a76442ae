package so.kernel.client.pool;

import so.swing.KTextAreaScroll;

/**
 * Hands out the KTextAreaScrolls that pages place: a new one each time.
 */
public class KTextAreaScrollPool {

    public KTextAreaScrollPool() {
    }

    public KTextAreaScroll getKTextAreaScroll() {
        return new KTextAreaScroll();
    }
}
