package so.swing.tabletree;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A table whose first column is a tree: the rows are the tree's visible rows (see
 * {@link TableTreeModelAdapter}). Clicking left of a row's label in the first column, or double
 * clicking it, expands or collapses that row. The tree's selection follows the table's.
 */
public class KTableTree extends JTable {

    private static final long serialVersionUID = 1L;
    private final TreeRenderer tree;

    public KTableTree(TableTreeSorterModel model) {
        tree = new TreeRenderer(model);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(new TreeSyncSelectionModel());
        setModel(new TableTreeModelAdapter(tree, model));
        getColumnModel().getColumn(0).setCellRenderer(tree);
        tree.setShowsRootHandles(true);
        setRowHeight(getFontMetrics(getFont()).getHeight() + 6);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (row < 0 || column < 0 || convertColumnIndexToModel(column) != 0) {
                    return;
                }
                Rectangle label = tree.getRowBounds(row);
                int x = e.getX() - getCellRect(row, column, true).x;
                if (label != null && (x < label.x || e.getClickCount() == 2)) {
                    if (tree.isExpanded(row)) {
                        tree.collapseRow(row);
                    } else {
                        tree.expandRow(row);
                    }
                }
            }
        });
    }

    public JTree getTree() {
        return tree;
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null) {
            tree.setRowHeight(rowHeight);
        }
    }

    /** Sets the tree's selection to the selected row before the table's listeners are told. */
    private class TreeSyncSelectionModel extends DefaultListSelectionModel {
        private static final long serialVersionUID = 1L;

        @Override
        protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
            int row = getMinSelectionIndex();
            TreePath path = row < 0 ? null : tree.getPathForRow(row);
            if (path == null) {
                tree.clearSelection();
            } else {
                tree.setSelectionPath(path);
            }
            super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
        }
    }

    /** The tree, painted one row at a time as the first column's cells. */
    private class TreeRenderer extends JTree implements TableCellRenderer {
        private static final long serialVersionUID = 1L;
        private int visibleRow;

        TreeRenderer(TableTreeSorterModel model) {
            super(model);
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, KTableTree.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }
}
