/*
 * Renders the key combination column centred, letting the table's background show unless the row
 * is selected.
 */
package so.kernel.client.shortcuts;

import java.awt.Component;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the key combination column, centred; see-through like the table unless the row is
 * selected.
 */
public class TreeTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public TreeTableCellRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The default renderer fills its background only when opaque. A non-opaque table therefore
        // shows through, while a selected row still paints the selection colour.
        setOpaque(isSelected || table.isOpaque());
        return this;
    }
}
