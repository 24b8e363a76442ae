package so.swing.tabletree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree model of a tree table (nodes are {@link Node}s) with named columns, whose rows can be sorted
 * by a column: the children of every node are ordered by the column's text, clicking the header
 * again reverses the order.
 */
public class TableTreeSorterModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;
    private final String[] columnNames;
    private int sortColumn = -1;
    private boolean ascending;

    public TableTreeSorterModel(Node root, String[] columnNames) {
        super(root);
        this.columnNames = columnNames;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(Node node, int column) {
        return node.getValueAt(column);
    }

    /** The text rows are sorted by. */
    protected String getSortText(Node node, int column) {
        Object value = getValueAt(node, column);
        return value == null ? "" : value.toString();
    }

    /**
     * Sorts the children of every node by the column; the tree keeps its expanded rows.
     */
    private void sortByColumn(final int column, boolean ascending, JTree tree) {
        this.sortColumn = column;
        this.ascending = ascending;
        Comparator<Node> cmp = new Comparator<Node>() {
            public int compare(Node a, Node b) {
                return String.CASE_INSENSITIVE_ORDER.compare(getSortText(a, column), getSortText(b, column));
            }
        };
        if (!ascending) {
            cmp = cmp.reversed();
        }
        TreePath rootPath = new TreePath(getRoot());
        List<TreePath> expanded = new ArrayList<TreePath>();
        if (tree != null) {
            Enumeration<TreePath> e = tree.getExpandedDescendants(rootPath);
            if (e != null) {
                expanded.addAll(Collections.list(e));
            }
        }
        sort((Node) getRoot(), cmp);
        nodeStructureChanged((TreeNode) getRoot());
        for (TreePath path : expanded) {
            tree.expandPath(path);
        }
    }

    private void sort(Node node, Comparator<Node> cmp) {
        List<Node> children = new ArrayList<Node>();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add((Node) node.getChildAt(i));
        }
        Collections.sort(children, cmp);
        node.removeAllChildren();
        for (Node child : children) {
            node.add(child);
            sort(child, cmp);
        }
    }

    /**
     * Clicking a column header sorts by that column, ascending first, a second click descending.
     */
    public void addMouseListenerToHeaderInTable(final KTableTree table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
                if (viewColumn < 0) {
                    return;
                }
                int column = table.convertColumnIndexToModel(viewColumn);
                sortByColumn(column, column != sortColumn || !ascending, table.getTree());
            }
        });
    }
}
