package so.kernel.client.pool;

import so.swing.KTextField;

/**
 * Hands out the KTextFields that pages place: a new one each time.
 */
public class KTextFieldPool {

    public KTextFieldPool() {
    }

    public KTextField getKTextField() {
        return new KTextField();
    }
}
