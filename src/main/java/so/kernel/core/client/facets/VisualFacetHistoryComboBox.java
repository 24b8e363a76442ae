package so.kernel.core.client.facets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import so.kernel.core.DataField;

/**
 * An editable combo bound to a String field that offers the last itemsToRemember texts entered
 * in any combo of the same history name (newest first, kept for the session). A text is
 * remembered when the user confirms it (Enter or a choice) or leaves the field.
 */
public class VisualFacetHistoryComboBox extends VisualFacetJEditableComboBoxAdvanced<JComboBox> {

    private static final Map<String, List<String>> HISTORIES = new HashMap<String, List<String>>();
    private final String historyName;
    private final int itemsToRemember;

    public VisualFacetHistoryComboBox(String historyName, DataField data, JComboBox comboBox, int itemsToRemember,
            javax.swing.text.Document document) {
        super(data, comboBox);
        this.historyName = historyName;
        this.itemsToRemember = itemsToRemember;
        if (document != null && editor() != null) {
            editor().setDocument(document);
            document.addDocumentListener(new javax.swing.event.DocumentListener() {

                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    write(text());
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    write(text());
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                }
            });
        }
        if (editor() != null) {
            editor().addFocusListener(new java.awt.event.FocusAdapter() {

                @Override
                public void focusLost(java.awt.event.FocusEvent e) {
                    remember();
                }
            });
        }
        fill();
    }

    private String text() {
        String t = editor().getText();
        return t.isEmpty() ? null : t;
    }

    /** The remembered texts of a history, newest first. */
    public static List<String> getHistory(String historyName) {
        synchronized (HISTORIES) {
            List<String> h = HISTORIES.get(historyName);
            return h == null ? new ArrayList<String>() : new ArrayList<String>(h);
        }
    }

    @Override
    protected void selected() {
        super.selected();
        if (!updating) {
            remember();
        }
    }

    /** Puts the field's current text at the top of the history. */
    public void remember() {
        Object content = data.getContent();
        if (content == null || content.toString().isEmpty()) {
            return;
        }
        synchronized (HISTORIES) {
            List<String> h = HISTORIES.get(historyName);
            if (h == null) {
                h = new ArrayList<String>();
                HISTORIES.put(historyName, h);
            }
            h.remove(content.toString());
            h.add(0, content.toString());
            while (h.size() > itemsToRemember) {
                h.remove(h.size() - 1);
            }
        }
        fill();
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        updating = true;
        try {
            component.setModel(new DefaultComboBoxModel(getHistory(historyName).toArray()));
            showContent(data.getContent());
        } finally {
            updating = false;
        }
    }
}
