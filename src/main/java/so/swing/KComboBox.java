package so.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A combo box that changes its border with the focus (the real border while it or its editor has
 * the focus, the switch border otherwise) and that can show its popup as a table of all the
 * columns of its model, when the model is also a TableModel (one row per element).
 */
public class KComboBox extends JComboBox {

    private Border switchBorder;
    private Border realBorder;
    private Dimension preferredPopupSize;
    /** Column index to {min, max} width of the popup table. */
    private final Map<Integer, int[]> ranges = new HashMap<Integer, int[]>();
    private boolean tableView;
    private JTable table;
    /** The UI's popup our listener is on. */
    private BasicComboPopup listenedPopup;

    private final FocusListener focusHandler = new FocusListener() {

        public void focusGained(FocusEvent e) {
            updateBorder();
        }

        public void focusLost(FocusEvent e) {
            updateBorder();
        }
    };

    public KComboBox() {
        addFocusListener(focusHandler);
        listenToEditor(null, getEditor());
        addPropertyChangeListener("editor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                listenToEditor((ComboBoxEditor) e.getOldValue(), (ComboBoxEditor) e.getNewValue());
            }
        });
    }

    private void listenToEditor(ComboBoxEditor old, ComboBoxEditor editor) {
        if (old != null) {
            old.getEditorComponent().removeFocusListener(focusHandler);
        }
        if (editor != null) {
            editor.getEditorComponent().addFocusListener(focusHandler);
        }
    }

    private boolean isFocused() {
        return isFocusOwner() || (getEditor() != null && getEditor().getEditorComponent().isFocusOwner());
    }

    private void updateBorder() {
        Border border = isFocused() ? realBorder : switchBorder;
        if (border != null) {
            setBorder(border);
        }
    }

    /**
     * Border while the combo box has no focus.
     */
    public void setSwitchBorder(Border border) {
        switchBorder = border;
        updateBorder();
    }

    /**
     * Border while the combo box (or its editor) has the focus.
     */
    public void setRealBorder(Border border) {
        realBorder = border;
        updateBorder();
    }

    /**
     * Size of the popup (its width at least the combo box's width); null for the usual size.
     */
    public void setPreferredPopupSize(Dimension size) {
        preferredPopupSize = size;
    }

    /**
     * Width range of a column of the popup table.
     */
    public void setRangeAt(int column, int minWidth, int maxWidth) {
        ranges.put(column, new int[] {minWidth, maxWidth});
    }

    /**
     * Shows the popup as a table of the model's columns, when the model is a TableModel.
     */
    public void setTableViewInPopup(boolean tableView) {
        this.tableView = tableView;
    }

    @Override
    public void firePopupMenuWillBecomeVisible() {
        super.firePopupMenuWillBecomeVisible();
        Object child = getUI().getAccessibleChild(this, 0);
        if (!(child instanceof BasicComboPopup)) {
            return;
        }
        BasicComboPopup popup = (BasicComboPopup) child;
        JScrollPane scroller = (JScrollPane) popup.getComponent(0);
        if (tableView && getModel() instanceof TableModel) {
            if (table == null) {
                table = new JTable();
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.setFocusable(false);
                table.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        int row = table.rowAtPoint(e.getPoint());
                        if (row >= 0) {
                            setSelectedIndex(row);
                            hidePopup();
                        }
                    }
                });
                addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (isPopupVisible()) {
                            selectTableRow();
                        }
                    }
                });
            }
            if (table.getModel() != getModel()) {
                table.setModel((TableModel) getModel());
            }
            for (int i = 0; i < table.getColumnCount(); i++) {
                TableColumn column = table.getColumnModel().getColumn(i);
                int[] range = ranges.get(i);
                if (range != null) {
                    column.setMinWidth(range[0]);
                    column.setMaxWidth(range[1]);
                    column.setPreferredWidth(range[0]);
                }
            }
            scroller.setViewportView(table);
            selectTableRow();
        } else if (scroller.getViewport().getView() != popup.getList()) {
            scroller.setViewportView(popup.getList());
        }
        if (listenedPopup != popup) {
            listenedPopup = popup;
            // The popup's own listeners run after the UI has sized the scroller, just before it shows.
            popup.addPopupMenuListener(new PopupMenuListener() {

                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    if (preferredPopupSize != null) {
                        Insets insets = popup.getInsets();
                        Dimension size = new Dimension(
                                Math.max(preferredPopupSize.width, getWidth()) - insets.left - insets.right,
                                preferredPopupSize.height - insets.top - insets.bottom);
                        Component scroll = popup.getComponent(0);
                        scroll.setPreferredSize(size);
                        scroll.setMinimumSize(size);
                        scroll.setMaximumSize(size);
                    }
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }
    }

    private void selectTableRow() {
        int row = getSelectedIndex();
        if (row >= 0 && row < table.getRowCount()) {
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        } else {
            table.clearSelection();
        }
    }
}
