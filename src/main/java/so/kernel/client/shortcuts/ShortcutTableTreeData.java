package so.kernel.client.shortcuts;

import java.util.Arrays;
import java.util.Comparator;
import so.swing.tabletree.Node;

/**
 * The rows of the shortcuts tree table: under a hidden root one node per binder (ordered by path)
 * with one leaf per operation (ordered by name).
 */
public class ShortcutTableTreeData {

    private final Node root = new Node(null, true);

    public ShortcutTableTreeData(BinderKeyShortcut[] binders) {
        BinderKeyShortcut[] sorted = binders.clone();
        Arrays.sort(sorted);
        for (BinderKeyShortcut binder : sorted) {
            Node binderNode = new Node(binder, true);
            OperationKeyShortcut[] operations = binder.getOperationShortcuts();
            if (operations != null) {
                Arrays.sort(operations, new Comparator<OperationKeyShortcut>() {
                    public int compare(OperationKeyShortcut a, OperationKeyShortcut b) {
                        return String.CASE_INSENSITIVE_ORDER.compare(a.getOperationName(), b.getOperationName());
                    }
                });
                for (OperationKeyShortcut operation : operations) {
                    binderNode.add(new Node(operation, false));
                }
            }
            root.add(binderNode);
        }
    }

    public Node getRoot() {
        return root;
    }
}
