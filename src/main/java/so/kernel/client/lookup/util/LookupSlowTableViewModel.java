package so.kernel.client.lookup.util;

import so.kernel.client.KLookupModel;
import so.kernel.client.swing.model.ComboBoxTableViewModel;
import so.swing.model.ComboBoxSlowModel;

/**
 * Combo box and table view of a sorted lookup with the lookup model's columns; it can be selected
 * by index.
 */
public class LookupSlowTableViewModel extends ComboBoxTableViewModel implements ComboBoxSlowModel {

    public LookupSlowTableViewModel(LookupSlowTable table, KLookupModel lookupModel) {
        super(table, lookupModel);
    }

    public void setSelectedIndex(int index) {
        setSelectedItem(index < 0 ? null : getElementAt(index));
    }
}
