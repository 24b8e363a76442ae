/*
 * Narrows AbstractRestrictComboBoxModel to DefaultHistorizeModel tables; a null restrict keeps
 * every row, and setRestrict swaps it later, refreshing the rows.
 */
package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.Restrict;
import so.kernel.core.ht.DefaultHistorizeModel;

/**
 * Restrict combo box model of a DefaultHistorizeModel.
 */
public class RestrictHTComboBoxModel extends AbstractRestrictComboBoxModel {

    public RestrictHTComboBoxModel(DefaultHistorizeModel model, KLookupModel lookupModel, Restrict restrict) {
        super(model, lookupModel, restrict);
    }
}
