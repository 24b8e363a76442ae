package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.aref.ArefModel;

/**
 * Table-view combo box model of a ArefModel.
 */
public class ArefComboBoxTableViewModel extends ComboBoxTableViewModel {

    public ArefComboBoxTableViewModel(ArefModel model, KLookupModel lookupModel) {
        super(model, lookupModel);
    }
}
