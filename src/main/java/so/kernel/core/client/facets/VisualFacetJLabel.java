/*
 * Shows a field's content as label text and styles the label from the page's label defaults.
 */
package so.kernel.core.client.facets;

import javax.swing.JLabel;

import so.kernel.client.KVisualPage;
import so.kernel.core.DataField;

/**
 * Shows a field's content in a label (read only) with the page's label defaults.
 */
public class VisualFacetJLabel<T extends JLabel> extends AbstractVisualFacet<T> {

    public VisualFacetJLabel(DataField data, T label) {
        super(data, label);
    }

    @Override
    protected void showContent(Object content) {
        // Null content shows as an empty label.
        component.setText(content == null ? "" : content.toString());
    }

    @Override
    public void updateComponentProperties() {
        // On a page that is not a KVisualPage, the label's properties are left unchanged.
        if (getPage() instanceof KVisualPage) {
            KVisualPage p = (KVisualPage) getPage();
            // A null default font keeps the label's current font.
            if (p.getDefaultJLabelFont() != null) {
                component.setFont(p.getDefaultJLabelFont());
            }
            component.setForeground(p.getDefaultJLabelForeground());
            component.setBackground(p.getDefaultJLabelBackground());
            component.setOpaque(p.getDefaultJLabelOpaque());
            // The border is set only when the page does not mark this label as manually
            // configured.
            if (!p.getComponentPropertiesManual(component)) {
                component.setBorder(p.getDefaultJLabelBorder());
            }
        }
    }
}
