/*
 * Narrows AbstractRestrictComboBoxModel to ArefModel tables; the given restrict, null for every
 * row, filters rows until setRestrict replaces it.
 */
package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.Restrict;
import so.kernel.core.aref.ArefModel;

/**
 * Restrict combo box model of a ArefModel.
 */
public class RestrictArefComboBoxModel extends AbstractRestrictComboBoxModel {

    public RestrictArefComboBoxModel(ArefModel model, KLookupModel lookupModel, Restrict restrict) {
        super(model, lookupModel, restrict);
    }
}
