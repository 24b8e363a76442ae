/*
 * Narrows ComboBoxTableViewModel to DefaultReferenceModel tables, which it hands on as the
 * TableModel whose columns the lookup model picks.
 */
package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.DefaultReferenceModel;

/**
 * Table-view combo box model of a DefaultReferenceModel.
 */
public class ReferenceComboBoxTableViewModel extends ComboBoxTableViewModel {

    public ReferenceComboBoxTableViewModel(DefaultReferenceModel reference, KLookupModel lookupModel) {
        super(reference, lookupModel);
    }
}
