package so.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

/**
 * A table in a scroll pane; the panel shows its "real" border while the table has the focus.
 */
public class KTablePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTable table = new JTable();
    private final RealBorderSwitch borderSwitch;

    public KTablePanel() {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        borderSwitch = new RealBorderSwitch(this, table);
    }

    public void setRealBorder(Border border) {
        borderSwitch.setRealBorder(border);
    }
}
