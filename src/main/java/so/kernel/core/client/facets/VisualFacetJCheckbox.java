package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.border.Border;

import so.kernel.client.KVisualPage;
import so.kernel.core.DataField;

/**
 * Binds a check box to a Boolean field (null shows unchecked). It takes the label font and
 * foreground and the text field background, opacity and border.
 */
public class VisualFacetJCheckbox extends AbstractVisualFacet<JCheckBox> {

    public VisualFacetJCheckbox(DataField data, JCheckBox checkBox) {
        super(data, checkBox);
        checkBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                write(Boolean.valueOf(checkBox.isSelected()));
            }
        });
        watchFocus(checkBox);
    }

    @Override
    protected void showContent(Object content) {
        component.setSelected(Boolean.TRUE.equals(content));
    }

    @Override
    protected void applyStyle(Font font, Color fg, Color bg, boolean opaque, Border border) {
        KVisualPage p = (KVisualPage) getPage();
        super.applyStyle(p.getDefaultJLabelFont(), p.getDefaultJLabelForeground(), bg, opaque, border);
    }
}
