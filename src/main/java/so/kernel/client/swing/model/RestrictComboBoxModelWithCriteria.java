package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.DefaultReferenceModel;

/**
 * Restrict combo box model of a DefaultReferenceModel, restricted by criteria.
 */
public class RestrictComboBoxModelWithCriteria extends AbstractRestrictComboBoxModelWithCriteria {

    public RestrictComboBoxModelWithCriteria(DefaultReferenceModel reference, KLookupModel lookupModel, String... criteriaColumns) {
        super(reference, lookupModel, criteriaColumns);
    }
}
