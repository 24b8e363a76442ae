package so.kernel.client.swing.model;

import so.kernel.client.KLookupModel;
import so.kernel.core.aref.ArefModel;

/**
 * Restrict combo box model of a ArefModel, restricted by criteria.
 */
public class RestrictArefComboBoxModelWithCriteria extends AbstractRestrictComboBoxModelWithCriteria {

    public RestrictArefComboBoxModelWithCriteria(ArefModel model, KLookupModel lookupModel, String... criteriaColumns) {
        super(model, lookupModel, criteriaColumns);
    }
}
