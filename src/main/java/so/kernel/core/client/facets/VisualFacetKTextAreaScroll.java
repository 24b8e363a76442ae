package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import so.kernel.core.DataField;
import so.swing.KTextAreaScroll;

/**
 * Binds the text area of a KTextAreaScroll to a String field; the border goes to the scroll
 * panel, the colours to both.
 */
public class VisualFacetKTextAreaScroll extends VisualFacetJTextComponent<JTextArea> {

    private final KTextAreaScroll scroll;

    public VisualFacetKTextAreaScroll(DataField data, KTextAreaScroll textAreaScroll) {
        super(data, textAreaScroll.getTextArea());
        scroll = textAreaScroll;
    }

    @Override
    protected JComponent getStyledComponent() {
        return scroll == null ? component : scroll;
    }

    @Override
    protected void applyStyle(Font font, Color fg, Color bg, boolean opaque, Border border) {
        super.applyStyle(null, fg, bg, opaque, border);
        if (font != null) {
            component.setFont(font);
        }
        component.setForeground(fg);
        component.setBackground(bg);
    }
}
