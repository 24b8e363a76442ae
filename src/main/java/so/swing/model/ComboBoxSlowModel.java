package so.swing.model;

import javax.swing.ComboBoxModel;

/**
 * A combo box model whose elements are slow to get: it is selected by index, so a caller need not
 * compare its elements one by one.
 */
public interface ComboBoxSlowModel extends ComboBoxModel {

    /**
     * Selects the element at the index, or nothing for -1.
     */
    void setSelectedIndex(int index);
}
