/*
 * Shows a fixed list of strings in a non-editable combo and writes the user's choice to the field.
 * showContent maps the field content back to an index in the same list.
 */
package so.kernel.core.client.facets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import so.kernel.core.DataField;

/**
 * Binds a non-editable choice to a field. In out mode the field holds the chosen item's text,
 * otherwise its index (an Integer); nothing chosen is null.
 */
public class VisualFacetJComboBox extends AbstractVisualFacet<JComboBox> {

    private final boolean outMode;
    private final List<String> items;

    @SuppressWarnings("unchecked")
    public VisualFacetJComboBox(DataField data, JComboBox comboBox, boolean outMode, List<String> items) {
        super(data, comboBox);
        this.outMode = outMode;
        this.items = items;
        comboBox.setEditable(false);
        comboBox.setModel(new DefaultComboBoxModel(items.toArray()));
        // Starts with nothing selected until showContent applies the field's content.
        comboBox.setSelectedIndex(-1);
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int i = comboBox.getSelectedIndex();
                // With items [a, b], choosing index 1 writes "b" in out mode and Integer 1
                // otherwise; a cleared choice (-1) writes null.
                write(i < 0 ? null : outMode ? items.get(i) : Integer.valueOf(i));
            }
        });
        watchFocus(comboBox);
    }

    @Override
    protected void showContent(Object content) {
        int i = -1;
        if (content != null) {
            i = outMode ? items.indexOf(content.toString()) : ((Number) content).intValue();
        }
        // Unknown text (indexOf gives -1) or an index outside the list, such as 5 with two items,
        // clears the selection.
        component.setSelectedIndex(i >= 0 && i < items.size() ? i : -1);
    }
}
