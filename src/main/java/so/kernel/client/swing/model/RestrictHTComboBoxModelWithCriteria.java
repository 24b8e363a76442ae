package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.ht.DefaultHistorizeModel;

/**
 * Restrict combo box model of a DefaultHistorizeModel, restricted by criteria.
 */
public class RestrictHTComboBoxModelWithCriteria extends AbstractRestrictComboBoxModelWithCriteria {

    public RestrictHTComboBoxModelWithCriteria(DefaultHistorizeModel model, KLookupModel lookupModel, String... criteriaColumns) {
        super(model, lookupModel, criteriaColumns);
    }
}
