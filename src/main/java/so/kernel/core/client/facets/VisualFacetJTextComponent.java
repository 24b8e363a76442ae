/*
 * Keeps a text component and a field in step. Each document edit goes to textChanged, which runs
 * parse and then either writes the value or marks an error. showContent turns the content into
 * text through format. Subclasses change the kind of content by overriding parse and format, and a
 * "document" listener moves edit tracking to any new document the component is given.
 */
package so.kernel.core.client.facets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import so.kernel.core.DataField;

/**
 * Binds a text component to a field holding a String (empty text: null). Subclasses read and
 * show other kinds of content through parse and format.
 */
public class VisualFacetJTextComponent<T extends JTextComponent> extends AbstractVisualFacet<T> {

    /**
     * Held in a field so this exact listener can be removed from a document that is replaced.
     */
    private final DocumentListener documentListener = new DocumentListener() {

        public void insertUpdate(DocumentEvent e) {
            textChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            textChanged();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    };

    public VisualFacetJTextComponent(DataField data, T component) {
        super(data, component);
        component.getDocument().addDocumentListener(documentListener);
        // When setDocument swaps the document, the listener moves from the old one to the new one
        // and the component is refreshed; a document installed before this constructor runs is
        // already covered by the line above.
        component.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                ((javax.swing.text.Document) e.getOldValue()).removeDocumentListener(documentListener);
                component.getDocument().addDocumentListener(documentListener);
                updateComponent();
            }
        });
        watchFocus(component);
    }

    private void textChanged() {
        // Text set by the facet itself is not parsed back.
        if (updating) {
            return;
        }
        String text = component.getText();
        try {
            Object value = parse(text);
            setError(false);
            write(value);
        } catch (IllegalArgumentException ex) {
            setError(true);
        }
    }

    /** The content for the text; IllegalArgumentException when the text can't be read. */
    protected Object parse(String text) {
        // Empty text is stored as null, not as "".
        return text.isEmpty() ? null : text;
    }

    /** The text for the content. */
    protected String format(Object content) {
        return content == null ? "" : content.toString();
    }

    @Override
    protected void showContent(Object content) {
        String text = format(content);
        // setText only when the text differs, avoiding document events for an unchanged value.
        if (!text.equals(component.getText())) {
            component.setText(text);
        }
    }
}
