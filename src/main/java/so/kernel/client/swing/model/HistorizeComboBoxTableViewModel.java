/*
 * Narrows ComboBoxTableViewModel to DefaultHistorizeModel tables; the shown column, sorting and
 * lookup columns all come from the superclass.
 */
package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.ht.DefaultHistorizeModel;

/**
 * Table-view combo box model of a DefaultHistorizeModel.
 */
public class HistorizeComboBoxTableViewModel extends ComboBoxTableViewModel {

    public HistorizeComboBoxTableViewModel(DefaultHistorizeModel model, KLookupModel lookupModel) {
        super(model, lookupModel);
    }
}
