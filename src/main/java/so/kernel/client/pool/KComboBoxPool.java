package so.kernel.client.pool;

import so.swing.KComboBox;

/**
 * Hands out the KComboBoxs that pages place: a new one each time.
 */
public class KComboBoxPool {

    public KComboBoxPool() {
    }

    public KComboBox getKComboBox() {
        return new KComboBox();
    }
}
