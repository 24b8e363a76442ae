package so.kernel.client.pool;

import so.swing.KPopupBox;

/**
 * Hands out the KPopupBoxs that pages place: a new one each time.
 */
public class KPopupBoxPool {

    public KPopupBoxPool() {
    }

    public KPopupBox getKPopupBox() {
        return new KPopupBox();
    }
}
