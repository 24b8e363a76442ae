package so.kernel.core.client.facets;

import javax.swing.JTextField;

import so.kernel.core.DataField;

/**
 * Binds a text field to a String field; the given document (a TextDocument, DecimalDocument,
 * ...) is installed first and limits what can be typed.
 */
public class VisualFacetJTextField<T extends JTextField> extends VisualFacetJTextComponent<T> {

    public VisualFacetJTextField(DataField data, T field, javax.swing.text.Document document) {
        super(data, install(field, document));
    }

    private static <T extends JTextField> T install(T field, javax.swing.text.Document document) {
        if (document != null) {
            field.setDocument(document);
        }
        return field;
    }
}
