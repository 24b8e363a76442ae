package so.swing.tabletree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A row of a tree table. The row object is the node's user object; every column shows it, the
 * column's renderer (or the model) picks the part of it that the column displays.
 */
public class Node extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public Node(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }

    public Object getValueAt(int column) {
        return getUserObject();
    }

    public void setValueAt(Object value, int column) {
        if (column == 0) {
            setUserObject(value);
        }
    }
}
