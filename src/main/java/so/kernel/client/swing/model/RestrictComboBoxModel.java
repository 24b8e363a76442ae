/*
 * Narrows AbstractRestrictComboBoxModel to DefaultReferenceModel tables; rows pass the given
 * restrict, where null lets every row through, until setRestrict changes it.
 */
package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.Restrict;
import so.kernel.core.DefaultReferenceModel;

/**
 * Restrict combo box model of a DefaultReferenceModel.
 */
public class RestrictComboBoxModel extends AbstractRestrictComboBoxModel {

    public RestrictComboBoxModel(DefaultReferenceModel reference, KLookupModel lookupModel, Restrict restrict) {
        super(reference, lookupModel, restrict);
    }
}
