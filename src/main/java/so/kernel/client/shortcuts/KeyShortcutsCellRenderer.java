/*
 * Renders the tree column of the shortcuts table. An operation row shows its operation name; any
 * other node keeps the text the default renderer gives it.
 */
package so.kernel.client.shortcuts;

import java.awt.Component;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the tree column of the shortcuts table: a binder by its path, an operation by its name.
 */
public class KeyShortcutsCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    public KeyShortcutsCellRenderer() {
        super();
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The default renderer sets the icon, colours and default text first; only the text is
        // replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Accepts a tree node or a bare user object.
        Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        if (userObject instanceof OperationKeyShortcut) {
            setText(((OperationKeyShortcut) userObject).getOperationName());
        }
        return this;
    }
}
