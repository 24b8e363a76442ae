/*
 * Builds the settings panel where a user binds keyboard shortcuts to the operations of the binders
 * they may access, and saves those bindings. At construction it gathers every accessible binder
 * and operation into BinderKeyShortcut objects, merges previously stored combinations through
 * KeyboardShortcutParser, and shows them as a table tree with binders as parents and operations as
 * leaves. Edit and Clear change the leaf objects in place, keep the keyShortcuts set of taken
 * combinations in step, and mark the panel unsaved. Save, or saveChanges, walks the tree, turns
 * each defined leaf into a ShortcutConfig and hands the set to the parser. The isSaved flag drives
 * the Save button through fireShortcutsChanged.
 */
package so.kernel.client.shortcuts;

import static so.kernel.client.DesktopMain.lng;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.client.skinParsers.KeyboardShortcutParser;
import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.FindOperation;
import so.kernel.core.Operation;
import so.kernel.core.OperationClass;
import so.kernel.core.Operations;
import so.swing.KOptionPane;
import so.swing.tabletree.KTableTree;
import so.swing.tabletree.Node;
import so.swing.tabletree.TableTreeModelAdapter;
import so.swing.tabletree.TableTreeSorterModel;
import so.util.collections.ListenableCollection;

/**
 * KeyShortcutsPanel panel for define custom key shortcut.
 *
 */
public class KeyShortcutsPanel extends JPanel {


    private static final long serialVersionUID = -7184629663129979467L;

    /**
     * The container holding the panel; if it is a KVisualPage, its focused-text-field colours are
     * reused for the table selection.
     */
    private final transient Container parent;
    /**
     * Created once by createTableTree during construction; the other methods assume it is
     * non-null.
     */
    private transient KTableTree tableTree;

    private final transient BorderLayout borderLayout = new BorderLayout();
    private transient JButton jbExpandAll;
    private transient JButton jbEdit;
    private transient JButton jbSave;
    private transient JButton jbClear;
    /**
     * True while the tree is shown fully expanded. It starts true, so the tree opens expanded and
     * the button first offers Collapse all.
     */
    private boolean bExpandAll = true;

    /**
     * Set to false after any edit or clear and stays false until a save succeeds. saveChanges
     * returns it, and fireShortcutsChanged mirrors it onto the Save button.
     */
    private boolean isSaved = true;
    /**
     * Each panel has its own set, filled from the shortcuts it loads. It holds the fully defined
     * combinations (key and modifier both > 0) and is used to reject duplicates when editing.
     */
    private Set<OperationKeyShortcut> keyShortcuts = new HashSet<OperationKeyShortcut>();
    /**
     * Rebuilt on each save by crawlnTreeShortcuts. It stays null when no leaf has a defined key,
     * and it is passed to the parser as it is.
     */
    private Set<ShortcutConfig> definedShortcuts;

    /**
     * Only index 1 is applied by createTableTree, which fixes the second column at 120 pixels (270
     * - 150); column 0 keeps its default width.
     */
    private static final int[] columnWidths = new int[]{270, 270 - 150};


    public KeyShortcutsPanel(Container _parent) {
        super();
        this.parent = _parent;
        setOpaque(false);

        if (parent instanceof JComponent) {
            ((JComponent) parent).setOpaque(false);
        }
        // initGUI creates the table tree first, so binder and shortcut data are loaded during
        // construction.
        initGUI();
    }

    /**
     * Creates TableTree and populates with data
     */
    public void createTableTree() {
        // Prevents a rebuild: a second call keeps the existing tree, model and listeners.
        if (tableTree == null) {
            TableTreeSorterModel model = createModel();
            tableTree = new KTableTree(model);
            tableTree.setShowHorizontalLines(true);
            tableTree.setShowVerticalLines(true);
            tableTree.setRowMargin(3);
            tableTree.setOpaque(false);
            tableTree.setSurrendersFocusOnKeystroke(true);
            tableTree.setIntercellSpacing(new Dimension(1, 1));

            tableTree.getTree().setRootVisible(false);
            tableTree.getTree().setOpaque(false);
            tableTree.getTree().setExpandsSelectedPaths(true);
            tableTree.getTree().setCellRenderer(new KeyShortcutsCellRenderer());

            TableColumnModel cModel = tableTree.getColumnModel();
            TreeTableCellRenderer cellRender = new TreeTableCellRenderer();
            // Starts at 1 because column 0 is drawn by the tree cell renderer set just above.
            for (int i = 1; i < cModel.getColumnCount(); i++) {
                cModel.getColumn(i).setCellRenderer(cellRender);
            }

            model.addMouseListenerToHeaderInTable(tableTree);

            ListSelectionModel selModel = tableTree.getSelectionModel();
            // Single selection keeps getSelectedRow meaningful for the Edit and Clear handlers,
            // which each act on one row.
            selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            for (int i = 1; i < columnWidths.length; i++) {
                tableTree.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
                tableTree.getColumnModel().getColumn(i).setMaxWidth(columnWidths[i]);
                tableTree.getColumnModel().getColumn(i).setMinWidth(columnWidths[i]);
            }

            tableTree.getSelectionModel().addListSelectionListener(new SelectionListener());
            // Applies the initial expanded state once the model is in place; with bExpandAll true,
            // every binder opens.
            expandTree(bExpandAll);

            // The page's focused-field colours are set first, so the selection colours read back
            // below are exactly these values.
            if (parent instanceof KVisualPage) {
                ((KVisualPage) parent).setDefaultFocusedJTextFieldColor(new Color(0, 0, 51, 255),
                        new Color(222, 222, 253, 255), true);

                tableTree.setSelectionBackground(((KVisualPage) parent).getDefaultFocusedJTextFieldBackground());
                tableTree.setSelectionForeground(((KVisualPage) parent).getDefaultFocusedJTextFieldForeground());
            }


        }
    }

    public boolean isSaved() {
        return isSaved;
    }

    /**
     * If needed, it shows dialog that ask to save the changes and after that, save or discard the changes.
     *
     * @param showConfirmDialog if true, shows  dialog that ask to save the changes
     * @return true if there aren't unsaved changes in shortcuts
     */
    public boolean saveChanges(boolean showConfirmDialog) {
        // When nothing is unsaved, no dialog appears and the method returns true.
        if (!isSaved) {
            int option = -1;
            if (showConfirmDialog) {
                option = KOptionPane.showConfirmDialog(
                        this,
                        lng("There are unsaved changes in shortcuts settings! \nDo you want to apply the changes before close settings or discard the changes?"),
                        lng("Unsaved changes on shortcuts"),
                        JOptionPane.YES_NO_OPTION);
            }
            // Without a dialog the changes are saved at once. With a dialog, only a Yes answer
            // saves; any other answer leaves isSaved false, so false is returned.
            if (!showConfirmDialog || option == JOptionPane.YES_OPTION) {
                saveDefinedShortcuts();
            }

        }
        // After a save this holds the parser's result, so a failed save also returns false.
        return isSaved;
    }

    private Object getRoot() {
        return tableTree.getTree().getModel().getRoot();
    }

    public void expandTree(boolean bExpand) {
        // Starts at the hidden root, and bRoot true marks it so that it is never collapsed.
        TreePath rootPath = new TreePath(getRoot());
        expandTree(rootPath, true, bExpand);
    }

    /**
     * Walks depth first and handles each node's children before the node itself, so when
     * expanding, descendants are expanded before their parent's path.
     */
    private void expandTree(TreePath parent, boolean bRoot, boolean bExpand) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (!node.isLeaf()) {
            Enumeration<?> e = node.children();
            while (e.hasMoreElements()) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                if (node.getAllowsChildren()) {
                    expandTree(path, false, bExpand);
                }
            }
        }
        if (node.getAllowsChildren()) {
            if (bExpand) {
                tableTree.getTree().expandPath(parent);
            } else {
                // The hidden root stays expanded so that the binder rows remain visible; when the
                // root is visible, this branch collapses no path.
                if (!tableTree.getTree().isRootVisible() && !bRoot) {
                    tableTree.getTree().collapsePath(parent);
                }
            }
        }
    }

    private TableTreeSorterModel createModel() {
        BinderKeyShortcut[] binderKeyShortcuts = initBinderShortcuts();
        ShortcutTableTreeData tableTreeData = new ShortcutTableTreeData(binderKeyShortcuts);
        return new ShortcutsTableTreeModel(tableTreeData);
    }


    /**
     * Returns whether the user may run operation in binder. On success it adds an entry named
     * after aOperation, but only for find operations or those whose isKnownIED is false. For an
     * operation class, aOperation is the class, so the entry carries the class name rather than
     * the member's name.
     */
    private boolean checkAccess(BinderKeyShortcut binderKeyShortcut, BinderShortcut binder, Operation operation, AbstractOperation aOperation) {
        boolean result = ClientBinderInfo.checkAccessRight(binder, operation.getID());
        if (result && (aOperation instanceof FindOperation || !aOperation.isKnownIED())) {
            OperationKeyShortcut currentShortcut = new OperationKeyShortcut(aOperation.getName());
            binderKeyShortcut.addKeyShortcut(currentShortcut);
        }
        return result;
    }

    /**
     * Init access binders shortcuts for the current user.
     *
     * @return binder shortcut access data.
     */
    @SuppressWarnings({"OverlyNestedMethod"})
    private BinderKeyShortcut[] initBinderShortcuts() {
        ListenableCollection<BinderShortcut> binders = DesktopMain.getAllBinderShortcuts();
        // Keyed by the binder's shortcut id as a string; two binders with the same id leave only
        // the later one.
        Map<String, BinderKeyShortcut> resultMap = new HashMap<String, BinderKeyShortcut>(binders.size());
        for (BinderShortcut binder : binders) {
            BinderKeyShortcut binderKeyShortcut = new BinderKeyShortcut(binder.getShortcutId(), binder.getBinderName().toString());
            // When non-empty, the path becomes the row's display text through toString.
            binderKeyShortcut.setPath(DesktopMain.getPath(binder));

            Operations validOperations = ClientBinderInfo.getValidOperations(binder);
            // A binder with no valid operations gets no entries and is dropped below.
            if (validOperations != null) {
                AbstractOperation[] aOperations = validOperations.toArray();

                for (int i = 0; i < aOperations.length; i++) {
                    if (aOperations[i] instanceof OperationClass) {
                        final OperationClass opClass = (OperationClass) aOperations[i];
                        // Classes whose isKnownIED is true are skipped entirely.
                        if (!opClass.isKnownIED()) {
                            final Operation[] ops = opClass.getOperations();
                            for (int j = 0; j < ops.length; j++) {
                                if (checkAccess(binderKeyShortcut, binder, ops[j], opClass)) {
                                    // Stops at the first member the user may run, so a class is
                                    // offered once, as a single entry, if any member is
                                    // accessible. Example: with members A denied, B allowed and C
                                    // allowed, A and B are checked and one entry is added.
                                    break;
                                }
                            }
                        }
                    } else {
                        // A plain operation is added under its own name when it is both accessible
                        // and eligible.
                        checkAccess(binderKeyShortcut, binder, (Operation) aOperations[i], aOperations[i]);
                    }
                }
            }  // valid operations not null

            // Only binders that ended up with at least one operation appear in the tree.
            if (binderKeyShortcut.getOperationShortcutsCount() > 0) {
                resultMap.put(Integer.toString(binderKeyShortcut.getShortcutID()), binderKeyShortcut);
            }

        }

        // The parser merges stored shortcut definitions into the map and may return a different
        // map; the array is sized from whatever it returns.
        resultMap = KeyboardShortcutParser.populateDefindeShortcuts(resultMap);
        BinderKeyShortcut[] result = new BinderKeyShortcut[resultMap.size()];
        int j = 0;
        // Array order follows the map's values, not any sorted order.
        for (BinderKeyShortcut bks : resultMap.values()) {
            result[j] = bks;
            OperationKeyShortcut[] keyShortcutsArray = result[j].getOperationShortcuts();
            if (keyShortcutsArray != null) {
                for (int i = 0; i < keyShortcutsArray.length; i++) {
                    // Only fully defined combinations are added to the panel's set.
                    if (keyShortcutsArray[i].getKey() > 0 && keyShortcutsArray[i].getModifier() > 0) {
                        keyShortcuts.add(keyShortcutsArray[i]);
                    }

                }
            }
            j++;
        }

        return result;
    }

    /**
     * Init GUI create two panel, one with edit buttons and one with expand buttons
     * add ads tableTree object
     */
    private void initGUI() {
        // createTableTree must run before the scroll pane receives the tree as its view.
        setLayout(borderLayout);
        createTableTree();
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setOpaque(false);
        jScrollPane.setViewportView(tableTree);
        jScrollPane.getViewport().setOpaque(false);

        jbEdit = new JButton(lng("Edit"));
        jbEdit.setName("Edit");
        jbEdit.setBounds(new Rectangle(80, 24));
        jbEdit.setHorizontalTextPosition(SwingConstants.RIGHT);
        jbEdit.addActionListener(new EditActionListener());
        jbEdit.setToolTipText(lng("Edit key shortcut"));
        // Edit, and Clear below, stay disabled until SelectionListener sees an operation row.
        jbEdit.setEnabled(false);
        jbEdit.setMargin(new Insets(0, 5, 0, 5));


        jbSave = new JButton(lng("Save"));
        jbSave.setName("Save");
        jbSave.setBounds(new Rectangle(80, 24));
        jbSave.setHorizontalTextPosition(SwingConstants.RIGHT);
        jbSave.addActionListener(new SaveActionListener());
        jbSave.setToolTipText(lng("Save key shortcuts"));
        // Called only after jbSave is assigned; because isSaved is still true here, Save starts
        // disabled.
        fireShortcutsChanged();
        jbSave.setMargin(new Insets(0, 5, 0, 5));


        jbClear = new JButton(lng("Clear"));
        jbClear.setName("Clear");
        jbClear.setBounds(new Rectangle(80, 24));
        jbClear.setHorizontalTextPosition(SwingConstants.RIGHT);
        jbClear.addActionListener(new ClearShortcutActionListener());
        jbClear.setToolTipText(lng("Clear"));
        jbClear.addActionListener(new ClearShortcutActionListener());

        jbClear.setEnabled(false);
        jbClear.setMargin(new Insets(0, 5, 0, 5));


        // The label names the next action; since the tree starts expanded, it reads Collapse all.
        jbExpandAll = new JButton(lng((bExpandAll ? "Collapse" : "Expand") + " all"));
        jbExpandAll.setBounds(new Rectangle(80, 24));
        jbExpandAll.setHorizontalTextPosition(SwingConstants.RIGHT);
        jbExpandAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Passes the opposite of the current state, so each click toggles it.
                expandCollapseAllActionPerformed(evt, !bExpandAll);
            }
        });
        jbExpandAll.setToolTipText(lng((bExpandAll ? "Collapse" : "Expand") + " all"));
        jbExpandAll.setEnabled(true);
        jbExpandAll.setMargin(new Insets(0, 5, 0, 5));

        JToolBar jToolBarRight = new RightToolBar("Toolbar");
        jToolBarRight.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        jToolBarRight.setFloatable(false);
        jToolBarRight.setOpaque(false);
        jToolBarRight.setRollover(true);
        jToolBarRight.add(jbEdit);
        jToolBarRight.add(jbClear);
        jToolBarRight.add(jbSave);


        JToolBar jToolBarLeft = new LeftTollBar("Toolbar");
        jToolBarLeft.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        jToolBarLeft.setFloatable(false);
        jToolBarLeft.setOpaque(false);
        jToolBarLeft.setRollover(true);
        jToolBarLeft.add(jbExpandAll);

        JPanel toolPanel = new JPanel();
        toolPanel.setOpaque(false);
        toolPanel.setLayout(new BorderLayout());
        // The expand button sits at the leading edge and the edit buttons at the trailing edge of
        // the same row.
        toolPanel.add(jToolBarLeft, BorderLayout.BEFORE_LINE_BEGINS);
        toolPanel.add(jToolBarRight, BorderLayout.AFTER_LINE_ENDS);

        add(toolPanel, BorderLayout.NORTH);
        add(jScrollPane, BorderLayout.CENTER);
    }


    /**
     * Shows dialog for defined the shortcut for currently selected operation
     */
    private class EditActionListener implements ActionListener {
        /**
         * Opens the shortcut dialog for the selected operation row. It keeps reopening the dialog
         * until the user cancels, returns an option other than 1, or enters a combination that has
         * a key and is not taken by another row.
         */
        public void actionPerformed(ActionEvent evt) {
            int row = tableTree.getSelectedRow();
            if (row >= 0) {
                Object userObject = tableTree.getValueAt(row, 0);
                if (userObject instanceof OperationKeyShortcut) {
                    // Editing works on a clone, so cancelling leaves the row untouched. The row's
                    // own combination is removed from the panel's set first, so re-entering the
                    // same keys is not reported as a duplicate.
                    OperationKeyShortcut operationKeyShortcut = ((OperationKeyShortcut) userObject).cloneOperationKeyShortcut();
                    if (operationKeyShortcut.getKey() > 0 && operationKeyShortcut.getModifier() > 0) {
                        keyShortcuts.remove(operationKeyShortcut);

                    }
                    ConfigureShortcutDialog dialog = new ConfigureShortcutDialog(KOptionPane.getParentWindow(KeyShortcutsPanel.this), operationKeyShortcut);
                    boolean isExist = false;
                    boolean hasDefinedKeyCode = true;
                    do {
                        // Both flags are reset on every pass, so an error from the previous pass
                        // does not force another round by itself.
                        isExist = false;
                        hasDefinedKeyCode = true;
                        dialog.setVisible(true);
                        int option = dialog.getOption();
                        // 1 - shortcut accepted, 2 - dialog cancelled
                        if (option == 1) {
                            OperationKeyShortcut newShortcut = dialog.getOperationKeyShortcut();
                            // A combination already in the panel's set is rejected, and the row is
                            // not changed.
                            if (keyShortcuts.contains(newShortcut)) {
                                KOptionPane.showMessageDialog(KeyShortcutsPanel.this,
                                        lng("There are defined key shortcut! Please, define another key shortcut."),
                                        lng("Dublicate key shortcut"),
                                        JOptionPane.ERROR_MESSAGE);
                                isExist = true;
                            }
                            // A key above 0 is enough to apply the change. A key with no modifier
                            // is written to the row but not added to the set, so it is never
                            // treated as taken.
                            if (!isExist && newShortcut.getKey() > 0) {
                                ((OperationKeyShortcut) userObject).setKey(newShortcut.getKey());
                                ((OperationKeyShortcut) userObject).setModifiers(newShortcut.getModifiers());
                                if (newShortcut.getKey() > 0 && newShortcut.getModifier() > 0) {
                                    // The set keeps the accepted copy, while the row's own object
                                    // is updated in place.
                                    keyShortcuts.add(newShortcut);
                                }
                                // Marked unsaved before fireShortcutsChanged, so the Save button
                                // turns on.
                                isSaved = false;
                                TableTreeModelAdapter modelAdapter = (TableTreeModelAdapter) tableTree.getModel();
                                // Writes the same object back through the adapter so the row is
                                // redrawn.
                                modelAdapter.setValueAt(userObject, row, 0);
                                fireShortcutsChanged();
                            }
                            // A modifier-only entry leaves hasDefinedKeyCode false, shows an error
                            // and reopens the dialog. Example: pressing only a modifier gives key
                            // 0 and one more pass.
                            hasDefinedKeyCode = newShortcut.getKey() > 0;
                            if (!hasDefinedKeyCode) {
                                KOptionPane.showMessageDialog(KeyShortcutsPanel.this,
                                        lng("The key shortcut not defined correctly! There are defined only modifiers of key shortcut."),
                                        lng("Illegal key shortcut!"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        } else if (option == 2) {
                            // On cancel, the row's original combination, removed before the dialog
                            // opened, goes back into the set.
                            if (operationKeyShortcut.getKey() > 0 && operationKeyShortcut.getModifier() > 0) {
                                keyShortcuts.add(operationKeyShortcut);

                            }
                        }
                    } while (isExist || !hasDefinedKeyCode);
                }
                // Runs for any selected row, so the selection is restored after the dialog closes.
                setRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Selects a row of tableTree
     *
     * @param rowStart row to select.
     * @param rowEnd row to select.
     */
    public void setRowSelectionInterval(final int rowStart, final int rowEnd) {
        // Deferred with invokeLater, so the selection is applied after the events already queued
        // on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tableTree.setRowSelectionInterval(rowStart, rowEnd);
            }
        });
    }

    /**
     * Saves defined shortcuts.
     */
    private class SaveActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            // Acts only when the event comes from the button named Save, the name given in
            // initGUI.
            if (source instanceof JButton && ((JButton) source).getName().equals("Save")) {
                saveDefinedShortcuts();
                fireShortcutsChanged();
            }
        }

    }

    /**
     * Selection listener for manage edit and clear buttons.
     */
    public class SelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent evt) {
            // Both buttons default to off, so an empty selection or a binder row disables them.
            boolean bEnabledClear = false;
            boolean bEnabledEdit = false;
            TreePath selectedPath = tableTree.getTree().getSelectionPath();

            if (selectedPath != null) {
                Object node = selectedPath.getLastPathComponent();
                if (node instanceof Node) {
                    Object userObject = ((Node) node).getValueAt(0);
                    if (userObject instanceof OperationKeyShortcut) {
                        bEnabledEdit = true;
                        // Clear is offered only when the operation has a key; Edit is offered for
                        // any operation row.
                        if (((OperationKeyShortcut) userObject).getKey() > 0) {
                            bEnabledClear = true;
                        }
                    }
                }
            }
            jbEdit.setEnabled(bEnabledEdit);
            jbClear.setEnabled(bEnabledClear);

        }

    }

    /**
     * Expand or collapse all tree nodes.
     *
     * @param evt The event triggered this action,
     */

    private void expandCollapseAllActionPerformed(ActionEvent evt, boolean _isExpand) {
        // Does nothing when the requested state is already shown.
        if (bExpandAll != _isExpand) {
            bExpandAll = _isExpand;
            expandTree(bExpandAll);
            // The label names the action the next click will perform.
            String buttontText = lng((bExpandAll ? "Collapse" : "Expand") + " all");
            jbExpandAll.setText(buttontText);
            jbExpandAll.setToolTipText(buttontText);
        }
    }


    /**
     * Removes defined shortcut from the selected row.
     */
    private class ClearShortcutActionListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            // Acts only when the event comes from the button named Clear.
            if (source instanceof JButton && ((JButton) source).getName().equals("Clear")) {

                int rowIndex = tableTree.getSelectedRow();
                Object userObject = tableTree.getValueAt(rowIndex, 0);
                if (userObject instanceof OperationKeyShortcut) {
                    // Removed from the set while the object still carries its combination, which
                    // then becomes free for other rows.
                    keyShortcuts.remove(userObject);
                    ((OperationKeyShortcut) userObject).clear();
                    // Refreshes only the cleared row.
                    tableTree.tableChanged(new TableModelEvent(tableTree.getModel(), rowIndex, rowIndex));
                    // Matches what SelectionListener shows for an operation row that has no key.
                    jbClear.setEnabled(false);
                    jbEdit.setEnabled(true);
                    isSaved = false;
                    fireShortcutsChanged();

                }

            }
        }

    }

    private void fireShortcutsChanged() {
        // Save is enabled exactly when there are unsaved changes.
        jbSave.setEnabled(!isSaved);
    }

    private void saveDefinedShortcuts() {
        TreeModel model = tableTree.getTree().getModel();
        // Reset so the crawl collects only what the tree holds now.
        definedShortcuts = null;
        crawlnTreeShortcuts(model, model.getRoot());
        // The parser's result becomes the saved flag, so a failed save keeps Save enabled.
        isSaved = KeyboardShortcutParser.saveDefinedShortcuts(definedShortcuts);
        fireShortcutsChanged();
    }



    /**
     * Recurses into non-leaf nodes. Each leaf operation with a key above 0 and non-null modifiers
     * becomes a ShortcutConfig tagged with its parent binder's id, name and path. Leaves whose key
     * is 0, such as cleared ones, are left out.
     */
    private void crawlnTreeShortcuts(TreeModel model, Object parent) {
        int chiildCount = model.getChildCount(parent);
        for (int i = 0; i < chiildCount; i++) {
            Node child = (Node) model.getChild(parent, i);
            if (child.isLeaf()) {
                Object userObject = child.getUserObject();
                if (userObject instanceof OperationKeyShortcut) {
                    if (((OperationKeyShortcut) userObject).getKey() > 0 && ((OperationKeyShortcut) userObject).getModifiers() != null) {
                        // The leaf's parent node supplies the binder; leaves under any other kind
                        // of parent are skipped.
                        Object binder = ((Node) parent).getUserObject();
                        if (binder instanceof BinderKeyShortcut) {
                            ShortcutConfig config = new ShortcutConfig(((OperationKeyShortcut) userObject).getKey(),
                                    ((OperationKeyShortcut) userObject).getModifiers(),
                                    ((BinderKeyShortcut) binder).getShortcutID(),
                                    ((BinderKeyShortcut) binder).getBinderName());

                            config.setOperationName(((OperationKeyShortcut) userObject).getOperationName());
                            config.setPath(((BinderKeyShortcut) binder).getPath());
                            if (definedShortcuts == null) {
                                definedShortcuts = new HashSet<ShortcutConfig>();
                            }
                            definedShortcuts.add(config);
                        }
                    }
                }
            } else {
                crawlnTreeShortcuts(model, child);
            }
        }
    }



    /**
     * Fixed horizontal toolbar for the left side; it cannot float or take focus.
     */
    private static class LeftTollBar extends JToolBar {
        private static final long serialVersionUID = 6676743339679594880L;


        public LeftTollBar(String name) {
            super(name);
            putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            this.setOrientation(SwingConstants.HORIZONTAL);
            this.setFloatable(false);
            this.setFocusable(false);
        }
    }

    /**
     * Fixed horizontal toolbar for the right side; it cannot float or take focus.
     */
    private static class RightToolBar extends JToolBar {
        private static final long serialVersionUID = 4644855852670448555L;

        public RightToolBar(String name) {
            super(name);
            putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            this.setOrientation(SwingConstants.HORIZONTAL);
            this.setFloatable(false);
            this.setFocusable(false);
        }


    }


}
