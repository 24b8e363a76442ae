package so.kernel.client.shortcuts;

import static so.kernel.client.DesktopMain.lng;

import so.swing.tabletree.Node;
import so.swing.tabletree.TableTreeSorterModel;

/**
 * Two columns: the binder or operation (the tree) and the operation's key combination. Sorting by
 * the first column orders binders by path and operations by name, by the second column by the
 * combination's text.
 */
public class ShortcutsTableTreeModel extends TableTreeSorterModel {

    private static final long serialVersionUID = 1L;

    public ShortcutsTableTreeModel(ShortcutTableTreeData data) {
        super(data.getRoot(), new String[]{lng("Binder / operation"), lng("Key shortcut")});
    }

    /** Column 0 is the row object, column 1 the operation's shortcut (null on a binder row). */
    @Override
    public Object getValueAt(Node node, int column) {
        Object value = node.getUserObject();
        return column == 0 || value instanceof OperationKeyShortcut ? value : null;
    }

    @Override
    protected String getSortText(Node node, int column) {
        Object value = node.getUserObject();
        if (column == 0 && value instanceof OperationKeyShortcut) {
            return ((OperationKeyShortcut) value).getOperationName();
        }
        return super.getSortText(node, column);
    }
}
