package so.kernel.core.client.facets;

import javax.swing.JComboBox;
import javax.swing.table.TableModel;

import so.kernel.client.KLookupModel;
import so.kernel.core.DataField;

/**
 * An editable lookup combo bound to several fields: choosing a row of a table-view model writes
 * each field from its lookup column (the lookup model's i-th column name, or column i without
 * one). The first field is the one shown and typed in.
 */
public class VisualFacetJEditableComboBoxAdvancedMultiData<T extends JComboBox> extends VisualFacetJEditableComboBoxAdvanced<T> {

    private final DataField[] fields;
    private final KLookupModel lookupModel;

    public VisualFacetJEditableComboBoxAdvancedMultiData(DataField[] data, T comboBox, KLookupModel lookupModel) {
        super(data[0], comboBox);
        this.fields = data;
        this.lookupModel = lookupModel;
    }

    public VisualFacetJEditableComboBoxAdvancedMultiData(DataField[] data, T comboBox) {
        this(data, comboBox, null);
    }

    @Override
    protected void selected() {
        super.selected();
        int row = component.getSelectedIndex();
        if (fields == null || row < 0 || !(component.getModel() instanceof TableModel)) {
            return;
        }
        TableModel tm = (TableModel) component.getModel();
        for (int i = 1; i < fields.length; i++) {
            int col = i;
            if (lookupModel != null && i < lookupModel.size()) {
                col = findColumn(tm, lookupModel.getColumnName(i), i);
            }
            if (col < tm.getColumnCount()) {
                fields[i].tryToSetContent(tm.getValueAt(row, col));
            }
        }
    }

    private static int findColumn(TableModel tm, String name, int fallback) {
        for (int c = 0; c < tm.getColumnCount(); c++) {
            if (tm.getColumnName(c).equals(name)) {
                return c;
            }
        }
        return fallback;
    }
}
