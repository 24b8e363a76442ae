package so.kernel.client.swing.model;

import javax.swing.table.TableModel;
import so.kernel.client.KLookupModel;
import so.kernel.client.lookup.ColumnRestrictFactory;
import so.kernel.client.lookup.Comparison;
import so.kernel.client.lookup.Restrict;

/**
 * A restrict combo box model whose restrict is built from criteria: values that the criteria
 * columns must equal. A null value leaves its column free.
 */
public abstract class AbstractRestrictComboBoxModelWithCriteria extends AbstractRestrictComboBoxModel {

    private final String[] criteriaColumns;

    protected AbstractRestrictComboBoxModelWithCriteria(TableModel table, KLookupModel lookupModel, String... criteriaColumns) {
        super(table, lookupModel, null);
        this.criteriaColumns = criteriaColumns.clone();
    }

    /**
     * values[i] is the value of criteria column i.
     */
    public void setCriteria(Object... values) {
        Restrict restrict = null;
        for (int i = 0; i < criteriaColumns.length && i < values.length; i++) {
            if (values[i] != null) {
                restrict = ColumnRestrictFactory.create(restrict, criteriaColumns[i], Comparison.EQ, values[i]);
            }
        }
        setRestrict(restrict);
    }
}
