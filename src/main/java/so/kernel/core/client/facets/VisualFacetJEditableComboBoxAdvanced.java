/*
 * Binds an editable combo through two paths: every document change in its editor calls typed,
 * which writes the current text, and each action event of the combo calls selected, which writes
 * the selected item's text. Subclasses override selected to do further work on a choice.
 * showContent goes back the other way, setting the selected item and the editor text. maxLen is
 * read on every insert by the document the constructor installs.
 */
package so.kernel.core.client.facets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import so.kernel.core.Data;

/**
 * Binds an editable combo box, whose model is already set, to a String field: the text of the
 * chosen item or the typed text. setMaxLen limits the typed text (-1: no limit). When the data
 * is not a field (a lookup chain's data), the facet only shows it.
 */
public class VisualFacetJEditableComboBoxAdvanced<T extends JComboBox> extends AbstractVisualFacet<T> {

    /**
     * Read on each insert, so a setMaxLen call affects only later typing.
     */
    private int maxLen = -1;

    @SuppressWarnings("serial")
    public VisualFacetJEditableComboBoxAdvanced(Data data, T comboBox) {
        super(data, comboBox);
        comboBox.setEditable(true);
        JTextComponent editor = editor();
        if (editor != null) {
            editor.setDocument(new PlainDocument() {

                @Override
                public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                    // An insert that would exceed the limit is dropped whole, not cut: with maxLen
                    // 5 and "abc" present, pasting "xyz" gives 6 and is rejected.
                    if (str != null && (maxLen < 0 || getLength() + str.length() <= maxLen)) {
                        super.insertString(offs, str, a);
                    }
                }
            });
            // Added after setDocument so it listens to the new document, not to the editor's old
            // one.
            editor.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {

                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    typed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    typed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
            watchFocus(editor);
        }
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selected();
            }
        });
    }

    protected JTextComponent editor() {
        // Null when the combo has no editor or its editor is not a text component; each caller
        // checks for that.
        Component c = component.getEditor() == null ? null : component.getEditor().getEditorComponent();
        return c instanceof JTextComponent ? (JTextComponent) c : null;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    private void typed() {
        if (!updating && editor() != null) {
            String text = editor().getText();
            // Empty text is stored as null, not as "".
            write(text.isEmpty() ? null : text);
        }
    }

    /** The user chose an item (or confirmed the typed text). */
    protected void selected() {
        Object item = component.getSelectedItem();
        // An empty item text also counts as nothing chosen and writes null.
        write(item == null || item.toString().isEmpty() ? null : item.toString());
    }

    @Override
    protected void showContent(Object content) {
        String text = content == null ? null : content.toString();
        Object sel = component.getSelectedItem();
        // The selection is changed only when its text differs from the content, so a matching
        // selection is left alone.
        if (text == null ? sel != null : !text.equals(sel == null ? null : sel.toString())) {
            Object item = text;
            // Looks for a model element whose text equals the content so the model's own object
            // gets selected; the last match wins, and with no match the text itself is selected.
            // Null content skips the loop and selects nothing.
            for (int i = 0; text != null && i < component.getModel().getSize(); i++) {
                Object e = component.getModel().getElementAt(i);
                if (e != null && text.equals(e.toString())) {
                    item = e;
                }
            }
            component.setSelectedItem(item);
        }
        if (editor() != null) {
            String shown = text == null ? "" : text;
            // Only sets the text when it differs, which avoids document events that would reach
            // typed.
            if (!shown.equals(editor().getText())) {
                editor().setText(shown);
            }
        }
    }
}
