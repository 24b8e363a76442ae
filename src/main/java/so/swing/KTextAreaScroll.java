/*
 * Wraps a JTextArea in a borderless scroll pane inside a panel and passes the document, row and
 * column settings through to the text area. Focus on the text area, not on the panel, drives the
 * border switch.
 */
package so.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * A text area in a scroll pane; the panel shows its "real" border while the text area has the
 * focus.
 */
public class KTextAreaScroll extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    private final RealBorderSwitch borderSwitch;

    public KTextAreaScroll() {
        super(new BorderLayout());
        // Without a border of its own, the scroll pane leaves the panel's border as the only
        // visible frame.
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        // The switch changes the panel's border, not the text area's.
        borderSwitch = new RealBorderSwitch(this, textArea);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public void setRealBorder(Border border) {
        borderSwitch.setRealBorder(border);
    }

    public void setDocument(javax.swing.text.Document document) {
        textArea.setDocument(document);
    }

    public void setRows(int rows) {
        textArea.setRows(rows);
    }

    public void setColumns(int columns) {
        textArea.setColumns(columns);
    }
}
