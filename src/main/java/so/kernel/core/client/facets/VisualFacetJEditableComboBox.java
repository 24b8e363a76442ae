package so.kernel.core.client.facets;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import so.kernel.core.DataField;

/**
 * Binds an editable choice of the given items to a String field: the chosen or typed text.
 */
public class VisualFacetJEditableComboBox extends VisualFacetJEditableComboBoxAdvanced<JComboBox> {

    @SuppressWarnings("unchecked")
    public VisualFacetJEditableComboBox(DataField data, JComboBox comboBox, List<String> items) {
        super(data, model(comboBox, items));
    }

    @SuppressWarnings("unchecked")
    private static JComboBox model(JComboBox comboBox, List<String> items) {
        comboBox.setModel(new DefaultComboBoxModel(items.toArray()));
        comboBox.setSelectedItem(null);
        return comboBox;
    }
}
