/*
 * Extends a Swing combo box so that its editable text field autocompletes against the list model,
 * and keeps its look in step with an ElfVisualPage and an ErrorStatus. Each character typed or
 * deleted in the editor goes through an inner PlainDocument. That document can format and truncate
 * the text, then searches the model (binary search when the model is a Sorter, otherwise a linear
 * prefix scan) and updates the selection. For the three table-view model kinds, the search result
 * is refined using the columns of the currently selected row, and linkedFieldSize, set by the
 * findIndexOfItemWhenSelected methods, bounds how many columns take part. Colours, opacity and
 * orientation set on the combo are forwarded to the editor field.
 */
package so.kernel.client.elf;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import so.kernel.client.swing.model.ArefComboBoxTableViewModel;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.client.swing.model.ReferenceComboBoxTableViewModel;
import so.kernel.core.format.TextPatternFormatter;
import so.swing.KComboBox;
import so.swing.model.ComboBoxSlowModel;
import so.swing.model.Sorter;
import so.swing.scale.ScaleManager;
import so.util.nshaper.NumericalShape;
import so.util.nshaper.NumericalShapeProvider;

/**
 * This class implements a {@link JComboBox} (a dropdown that allows the user to select an item from
 * a list or enter a new value into an editable text field) with autocompletion on the editable
 * text field and extended functionalities.
 * 
 */
public class ElfComboBox extends KComboBox implements ElfRenderable {

    private static final long serialVersionUID = -1863203887876668796L;

    /**
     * Last status applied by updateProperties; reset to null after a rescale or page change so the
     * next updateProperties call reapplies colours and border.
     */
    private transient ErrorStatus status = null;

    /**
     * Focus flag paired with status so updateProperties can skip repeated identical calls.
     */
    private transient boolean focused = false;

    /**
     * Page supplying the font and colours; null until setNewElfVisualPage or refreshProperties
     * assigns one.
     */
    private transient ElfVisualPage vp = null;

    /**
     * Number of leading model columns compared when findProperly refines a match; set from the
     * linked field array length by the findIndexOfItemWhenSelected methods. While it is 0,
     * findDifferentField compares nothing and reports a full match, so the refinement keeps the
     * searched index.
     */
    private int linkedFieldSize = 0;

    /**
     * When true, a prefix match replaces the typed text with the item's full text and selects that
     * item; when false, only the missing tail is appended.
     */
    private boolean autoSelect = true;

    /**
     * When true, text that matches no item is itself set as the selected item instead of clearing
     * the selection.
     */
    private boolean textHistory = false;

    boolean lock = false;

    /**
     * Set for the duration of setSelectedItem; nested calls made while it is set are ignored, and
     * the editor document skips the slow-model index update.
     */
    boolean blocking = false;

    /**
     * Font installed by the look and feel, used when a page has no default text field font. It
     * starts as the font current once the superclass is built, and setFont updates it during
     * updateUI.
     */
    private Font lastUIFont = getFont();

    /**
     * True only inside updateUI, so setFont can tell a look-and-feel font from one set by the
     * application.
     */
    private boolean inUpdateUI;

    /**
     * Builds a combo that starts hidden and editable; the plain constructor leaves both properties
     * at their superclass defaults.
     */
    public static ElfComboBox createElfComboBox() {
        ElfComboBox elfComboBox = new ElfComboBox();
        elfComboBox.initProperties();
        return elfComboBox;
    }

    /**
     * Constructor.
     */
    public ElfComboBox() {
        // Installs the autocompleting document on the editor the superclass created; the listener
        // repeats this each time a new editor is set, because a fresh editor comes with its own
        // plain document.
        initEditor();
        addPropertyChangeListener("editor", new EditorPropertyChangeListener());
    }

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    /**
     * Reacts to the "editor" bound property so a replaced editor gets the autocompleting document
     * and orientation again; revalidate then lays out the new editor.
     */
    class EditorPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            initEditor();
            revalidate();
        }
    }

    /**
     * Gives the editor field a new ReferenceComboBoxDocument, the system orientation and leading
     * alignment. Text already in the field stays with the old document, so the field starts empty.
     * Does nothing when there is no editor.
     */
    private void initEditor() {
        if (getTextFieldEditor() != null) {
            getTextFieldEditor().setDocument(new ReferenceComboBoxDocument());
            getTextFieldEditor().applyComponentOrientation(ElfSystem.getComponentOrientation());
            getTextFieldEditor().setHorizontalAlignment(JTextField.LEADING);
        }
    }

    /**
     * Finds the selected item by identity first, so when the model holds several equal items the
     * exact instance chosen keeps its own row, where the superclass lookup by equals would give
     * the first equal one. Slow models go straight to the superclass without the scan.
     */
    public int getSelectedIndex() {
        ComboBoxModel model = getModel();
        Object sObject = model.getSelectedItem();

        if (model instanceof ComboBoxSlowModel) {
            return super.getSelectedIndex();
        }

        int c = model.getSize();
        for (int i = 0; i < c; i++) {
            Object obj = model.getElementAt(i);
            if (obj == sObject) {
                return i;
            }
        }
        return super.getSelectedIndex();
    }

    /**
     * Ignores calls that arrive while a selection is already in progress, for example from
     * listeners that reach the editor document's selection code. The finally block clears the flag
     * even if a listener throws.
     */
    public void setSelectedItem(Object anObject) {
        if (!blocking) {
            blocking = true;
            try {
                lock = true;
                lock = false;
                // Clearing the superclass's remembered selection makes it push the item to the
                // model even when the item equals the previous selection.
                selectedItemReminder = null;
                super.setSelectedItem(anObject);
            } finally {
                blocking = false;
            }
        }
    }

    /**
     * With a slow model the selection is first cleared through setSelectedItem(null), then set to
     * the requested index.
     */
    public void setSelectedIndex(int anIndex) {
        if (getModel() instanceof ComboBoxSlowModel) {
            super.setSelectedIndex(-1);
        }
        super.setSelectedIndex(anIndex);
    }

    /**
     * Model change events are dropped while lock is set; otherwise the superclass handles them as
     * usual.
     */
    public void contentsChanged(ListDataEvent e) {
        if (!lock) {
            super.contentsChanged(e);
        }
    }

    /**
     * Get the editable text field.
     * 
     * @return the editable text field
     */
    public JTextField getTextFieldEditor() {
        // The cast requires the editor component to be a JTextField; null comes back only when
        // there is no editor at all.
        if (getEditor() != null) {
            return (JTextField) getEditor().getEditorComponent();
        }
        return null;
    }

    /**
     * Set the pattern of the text field.
     * 
     * @param pattern the pattern
     */
    public void setPattern(TextPatternFormatter pattern) {
        ((ReferenceComboBoxDocument) getTextFieldEditor().getDocument()).setPattern(pattern);
    }

    /**
     * Colour and opacity setters are mirrored onto the editor field, because in editable mode that
     * field covers the combo's face and keeps its own look.
     */
    public void setOpaque(boolean opaque) {
        if (getEditor() != null) {
            getTextFieldEditor().setOpaque(opaque);
        }
        super.setOpaque(opaque);
    }

    public void setBackground(Color c) {
        if (getEditor() != null) {
            getTextFieldEditor().setBackground(c);
        }
        super.setBackground(c);
    }

    public void setForeground(Color c) {
        if (getEditor() != null) {
            getTextFieldEditor().setForeground(c);
        }
        super.setForeground(c);
    }

    private void initProperties() {
        setVisible(false);
        setEditable(true);
    }

    /**
     * @see so.kernel.client.elf.ElfRenderable#setNewScale(int)
     */
    public void setNewScale(int newScale) {
        // Rescales only when the scale actually changes; clearing status forces the next
        // updateProperties call to reapply colours and border at the new scale.
        if (ScaleManager.getScale(this) != newScale) {
            ScaleManager.scale(this, newScale);
        }
        status = null;
    }

    /**
     * @see so.kernel.client.elf.ElfRenderable#setNewElfVisualPage(so.kernel.client.elf.ElfVisualPage)
     */
    public void setNewElfVisualPage(ElfVisualPage newElfVisualPage) {
        // Returns early for the same page, leaving font and status untouched. For a non-null page
        // the page's default text field font is used, falling back to the look-and-feel font when
        // the page has none; a null page is stored without changing the font.
        if (vp == newElfVisualPage) {
            return;
        }
        vp = newElfVisualPage;
        if (vp != null) {
            Font f = vp.getDefaultJTextFieldFont();
            if (f == null) {
                f = lastUIFont;
            }
            ScaleManager.setFont(this, f);
        }
        status = null;
    }

    public ElfVisualPage getElfVisualPage() {
        return vp;
    }

    /**
     * Refresh the properties using an other ElfVisualPage.
     * 
     * @param elfVisualPage The new ElfVisualPage
     */
    public void refreshProperties(ElfVisualPage elfVisualPage) {
        // Like setNewElfVisualPage but without the same-page check, so font and status are always
        // refreshed; the page must not be null, since it is dereferenced immediately.
        vp = elfVisualPage;
        Font f = vp.getDefaultJTextFieldFont();
        if (f == null) {
            f = lastUIFont;
        }
        ScaleManager.setFont(this, f);
        status = null;
    }

    /**
     * @see so.kernel.client.elf.ElfRenderable#updateProperties(ErrorStatus, boolean, boolean)
     */
    public void updateProperties(ErrorStatus status, boolean focused, boolean editable) {
        // Skips work when both status and focus match the last call. Colours, border and opacity
        // come from the text VPInfo for the status, resolved against the current page, and the
        // overridden setters pass them on to the editor field.
        if ((this.status == status) && (this.focused == focused)) {
            return;
        }
        this.status = status;
        this.focused = focused;
        VPInfo info = VPInfo.getTextVPInfo(true, status);
        setBackground(info.getBackground(vp));
        setForeground(info.getForeground(vp));
        setBorder(info.getBorder(vp));
        setOpaque(info.isOpaque(vp));
    }

    /**
     * @see so.kernel.client.elf.ElfRenderable#getTextComponent()
     */
    public JTextComponent getTextComponent() {
        return getTextFieldEditor();
    }

    /**
     * @return the selected item of the combo
     */
    public Object getContent() {
        return getSelectedItem();
    }

    /**
     * Set the selected item of the combo
     * 
     * @param content the item to select
     */
    public void setContent(Object content) {
        setSelectedItem(content);
    }

    /**
     * Null-safe toString used throughout the search code: a null item yields null rather than the
     * text "null".
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * This helper document convert formatted Text to TextField to actual String value.
     */
    class ReferenceComboBoxDocument extends PlainDocument implements NumericalShapeProvider {

        /** Define serialisation state */
        private static final long serialVersionUID = 5161389113273993565L;

        /** The format used in the editor. */
        private transient TextPatternFormatter pattern = null;

        /**
         * Set the pattern for editable text.
         * 
         * @param pattern The pattern
         */
        public void setPattern(TextPatternFormatter pattern) {
            // The pattern drives both formatting and the maximum length in insertString; null
            // disables both.
            this.pattern = pattern;
        }

        // NumericalShapeProvider

        /**
         * @see so.util.nshaper.NumericalShapeProvider#getNumericalShape()
         */
        public NumericalShape getNumericalShape() {
            // Exposes the pattern's numerical shape, or null when no pattern is set.
            return (pattern == null) ? null : pattern.getNumericalShape();
        }

        /**
         * @see javax.swing.text.Document#insertString(int, String, AttributeSet)
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

            // Inserts the typed text, then treats the whole field content as a search key against
            // the model and completes or selects accordingly. Replacement text is written through
            // PlainDocument's own methods via super, so completion does not re-enter this
            // override.
            String res = str;
            int len;

            // With a pattern, the text is formatted and clipped to the room left under the
            // pattern's character count. For example, max 5 with 3 characters present leaves rest
            // 2, so a formatted "abc" is inserted as "ab"; with 5 present the insert is dropped.
            if (pattern != null) {
                if (str == null) {
                    return;
                }

                // Format string to be inserted.
                res = pattern.formatString(str);

                // Truncate if pattern has a length..
                len = getLength();
                int max = pattern.getCharCount();
                int rest = max - len;
                if (rest <= 0) {
                    return;
                }
                if (rest < res.length()) {
                    res = res.substring(0, rest);
                }
            }

            // Perform operation.
            super.insertString(offs, res, a);

            // The write lock is held while the full text is read, searched and possibly rewritten,
            // so these steps see the same content.
            writeLock();
            try {
                String text = getText(0, getLength());

                if ((text == null) || (text.length() == 0)) {
                    return;
                }

                // With text history, text that already equals the selected item needs no search.
                if (textHistory && text.equals(getSelectedItem())) {
                    return;
                }

                // Sorted models use binary search, which returns the nearest candidate row; other
                // models return the first item starting with the text, or -1.
                ComboBoxModel model = getModel();
                int result;
                if (model instanceof Sorter) {
                    result = binarySearch(text);
                } else {
                    result = sequentialSearch(text);
                }
                // No candidate: with text history the typed text becomes the selection, otherwise
                // the selection is cleared.
                if (result == -1) {
                    if (textHistory) {
                        setSelectedItem(text);
                        return;
                    }
                    setSelectedIndex(-1);
                    return;
                }

                Object rslt = model.getElementAt(result);
                String r = ElfComboBox.toString(rslt);

                if (r == null) {
                    return;
                }

                // Only a candidate whose text starts with the typed text, ignoring case, completes
                // the field. Example: typed "pa" and item "Paris": with autoSelect the content
                // becomes "Paris" and that item is selected; without it "ris" is appended to give
                // "paris".
                if (r.toLowerCase().startsWith(text.toLowerCase())) {
                    if (autoSelect) {
                        // The whole content is replaced by the item's text, so the item's casing
                        // wins.
                        super.remove(0, getLength());
                        super.insertString(0, r, a);

                        String newText = getText(0, getLength());

                        // If the rewritten text reads back as the item's text, the item itself is
                        // selected, and a slow model gets the index directly unless a selection is
                        // already in progress; otherwise the read-back text is selected.
                        if ((newText != null) && newText.equalsIgnoreCase(r)) {
                            if (model instanceof ComboBoxSlowModel) {
                                if (!blocking) {
                                    ((ComboBoxSlowModel) model).setSelectedIndex(result);
                                }
                            } else {
                                setSelectedItem(rslt);
                            }
                        } else {
                            setSelectedItem(newText);
                        }
                    } else {
                        super.insertString(text.length(), r.substring(text.length()), a);
                        if (textHistory) {
                            setSelectedItem(r);
                        }
                    }

                    // Highlights the completed tail, from the end of the typed text to the end of
                    // the item text, so the next keystroke replaces it; for "pa" and "Paris" that
                    // is characters 2 to 5.
                    getTextFieldEditor().select(text.length(), r.length());

                } else {

                    // The nearest candidate does not start with the text: the selection follows
                    // the text or is cleared, and a sorted model also sounds a beep.
                    if (textHistory) {
                        setSelectedItem(text);
                    } else {
                        setSelectedIndex(-1);
                    }

                    // No match
                    if (model instanceof Sorter) {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            } finally {
                writeUnlock();
            }
        }

        /**
         * @see javax.swing.text.Document#remove(int, int)
         */
        public void remove(int offs, int len) throws BadLocationException {
            // After the deletion the remaining text is searched again. The item is selected only
            // when autoSelect is on and its text equals the remaining text ignoring case;
            // otherwise, with text history, the text itself is selected, and without it the
            // selection stays as it was. An emptied field clears the selection, and deleting never
            // rewrites the text.
            super.remove(offs, len);

            writeLock();
            try {
                String text = getText(0, getLength());
                if ((text != null) && (text.length() > 0)) {
                    ComboBoxModel model = getModel();
                    int result;
                    if (model instanceof Sorter) {
                        result = binarySearch(text);
                    } else {
                        result = sequentialSearch(text);
                    }

                    if (result >= 0) {
                        String r = ElfComboBox.toString(model.getElementAt(result));

                        if (autoSelect && (r != null) && r.equalsIgnoreCase(text)) {
                            setSelectedItem(r);
                        } else if (textHistory) {
                            setSelectedItem(text);
                        }
                    }
                } else {
                    setSelectedIndex(-1);
                }

            } finally {
                writeUnlock();
            }
        }

        /**
         * Orders a model item against an already lower-cased key by its lower-cased text; a null
         * item sorts before any key.
         */
        private int compare(Object o1, String target) {
            // target must be already lower case
            if (o1 == null) {
                return -1;
            }
            return o1.toString().toLowerCase().compareTo(target);
        }

        /**
         * Binary search over a model sorted ascending by lower-cased text. An exact hit returns
         * that row; otherwise l ends at the first row above the key, clamped to the last row.
         * Example: rows "alpha", "beta", "gamma", key "b": m=1 gives "beta" > "b" so h=0, m=0
         * gives "alpha" < "b" so l=1, returning 1, the row the caller then tests with startsWith.
         */
        private int binarySearch(Sorter sorter, String target) {
            String k = target.toLowerCase();

            int l = 0, h = sorter.getSize() - 1;
            while (l <= h) {
                int m = (l + h) >> 1;
                Object obj = sorter.getElementAt(m);
                int cmp = compare(obj, k);
                if (cmp < 0) {
                    l = m + 1;
                } else if (cmp > 0) {
                    h = m - 1;
                } else {
                    l = m;
                    break;
                }
            }
            return Math.min(Math.max(0, l), sorter.getSize() - 1);
        }

        /**
         * Treats a null item, or one whose text is empty, as empty.
         */
        private boolean isEmpty(Object obj) {
            return (obj == null) || "".equals(obj.toString());
        }

        /**
         * Empty models give -1. An empty or null key matches row 0 only when that row is empty;
         * any other key uses the binary search. When a row is currently selected, findProperly may
         * move the result to a row sharing the selected row's other column values.
         */
        private int binarySearch(String target) {
            Sorter sorter = (Sorter) getModel();
            if (sorter.getSize() == 0) {
                return -1;
            }

            int select = ((target != null) && !"".equals(target)) ? binarySearch(sorter, target) : isEmpty(sorter
                    .getElementAt(0)) ? 0 : -1;

            // found but not sure that is the good
            int ind = getSelectedIndex();

            if (ind != -1) {
                select = findProperly(target, select, ind);
            }
            return select;
        }

        /**
         * Linear scan for the first item whose lower-cased text starts with the lower-cased key,
         * so an empty key matches row 0 of a non-empty model; -1 when nothing starts with the key.
         */
        private int sequentialSearch(String target) {
            ComboBoxModel model = getModel();

            // search first item starting with text
            String k = target.toLowerCase();
            int size = model.getSize();
            for (int i = 0; i < size; i++) {
                String s = model.getElementAt(i).toString();
                if (s.toLowerCase().startsWith(k)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Picks the refinement for the model's table-view type; other models keep the searched
         * index.
         */
        private int findProperly(String target, int select, int ind) {
            ComboBoxModel model = getModel();

            if (model instanceof ReferenceComboBoxTableViewModel) {
                select = findProperly((ReferenceComboBoxTableViewModel) model, target, select, ind);
            } else if (model instanceof HistorizeComboBoxTableViewModel) {
                select = findProperly((HistorizeComboBoxTableViewModel) model, target, select, ind);
            } else if (model instanceof ArefComboBoxTableViewModel) {
                select = findProperly((ArefComboBoxTableViewModel) model, target, select, ind);
            }
            return select;
        }

        /**
         * Compares a lower-cased key with a cell: an empty or null key equals only an empty or
         * null cell and sorts before any other; a non-empty key sorts after an empty or null cell
         * and otherwise compares with the cell's lower-cased text.
         */
        private int cmp(String sVal, Object val) {
            if (sVal == null || "".equals(sVal)) {
                return ((val == null) || "".equals(val.toString())) ? 0 : -1;
            } else {
                if (val == null) {
                    return 1;
                }
                String str = val.toString();
                if ("".equals(str)) {
                    return 1;
                }
                return sVal.compareTo(str.toLowerCase());
            }
        }

        /**
         * Returns the first of the leading linkedFieldSize columns where the row differs from the
         * key array, or -1 when all of them match.
         */
        private int findDifferentField(ReferenceComboBoxTableViewModel model, String[] fields, int row) {
            for (int i = 0; i < fields.length && i < linkedFieldSize; i++) {
                Object value = model.getValueAt(row, i);

                if (cmp(fields[i], value) != 0) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The key is the selected row's column texts, lower-cased, with the shown column replaced
         * by the typed text. Scanning runs backwards from the searched index, then forwards from
         * the next row, returning the first row matching on all compared columns; each direction
         * stops at the first row whose shown column differs, and with no match the searched index
         * is kept.
         */
        private int findProperly(ReferenceComboBoxTableViewModel model, String target, int select, int ind) {
            // search first good ...
            String[] fields = new String[model.getColumnCount()];
            for (int i = 0; i < model.getColumnCount(); i++) {
                fields[i] = ElfComboBox.toString(model.getValueAt(ind, i));
                if (fields[i] != null) {
                    fields[i] = fields[i].toLowerCase();
                }
            }
            fields[model.getShownColumn()] = target != null ? target.toLowerCase() : null;

            // Example: linkedFieldSize 2, shown column 1, typed "x", selected row holding "a" in
            // column 0: rows from the searched index down are tested until one has "a" and "x", or
            // column 1 stops matching.
            for (int j = select; j >= 0; j--) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            for (int j = select + 1; j < model.getRowCount(); j++) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            return select;
        }

        /**
         * Same test as the reference variant but using equals on the raw cell objects; only the
         * shown column's cell is lower-cased as text before comparing with the typed key.
         */
        private int findDifferentField(HistorizeComboBoxTableViewModel model, Object[] fields, int row) {
            for (int i = 0; i < fields.length && i < linkedFieldSize; i++) {
                Object value = model.getValueAt(row, i);
                if (i == model.getShownColumn() && value != null) {
                    value = ElfComboBox.toString(value).toLowerCase();
                }
                if (!((value == null && fields[i] == null) || (value != null && value.equals(fields[i])))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Builds the key from the selected row's raw cell values rather than their texts, with the
         * lower-cased typed text in the shown column, then scans backwards and forwards as the
         * reference variant does.
         */
        private int findProperly(HistorizeComboBoxTableViewModel model, String target, int select, int ind) {
            Object[] fields = new Object[model.getColumnCount()];
            for (int i = 0; i < model.getColumnCount(); i++) {
                fields[i] = model.getValueAt(ind, i);
            }
            fields[model.getShownColumn()] = target != null ? target.toLowerCase() : null;

            for (int j = select; j >= 0; j--) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            for (int j = select + 1; j < model.getRowCount(); j++) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            return select;
        }

        /**
         * Same comparison as the historized variant, applied to the Aref model.
         */
        private int findDifferentField(ArefComboBoxTableViewModel model, Object[] fields, int row) {
            for (int i = 0; i < fields.length && i < linkedFieldSize; i++) {
                Object value = model.getValueAt(row, i);
                if (i == model.getShownColumn() && value != null) {
                    value = ElfComboBox.toString(value).toLowerCase();
                }
                if (!((value == null && fields[i] == null) || (value != null && value.equals(fields[i])))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Same two-way scan as the other variants; target is dereferenced for the shown column, so
         * it must not be null here.
         */
        private int findProperly(ArefComboBoxTableViewModel model, String target, int select, int ind) {
            Object[] fields = new Object[model.getColumnCount()];
            for (int i = 0; i < model.getColumnCount(); i++) {
                fields[i] = model.getValueAt(ind, i);
            }
            fields[model.getShownColumn()] = target.toLowerCase();

            for (int j = select; j >= 0; j--) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            for (int j = select + 1; j < model.getRowCount(); j++) {
                int diff = findDifferentField(model, fields, j);
                if (diff == -1) {
                    return j;
                } else if (diff == model.getShownColumn()) {
                    break;
                }
            }
            return select;
        }
    }

    /**
     * <p>
     * Method to select the good line in reference combo.
     * </p>
     * 
     * @param field1 the field to search in the references
     * @param linkedField other fields involved if any can be <tt>null</tt>
     * @return the index selected or <tt>-1</tt> if nothing select
     */
    int findIndexOfItemWhenSelected(ElfField field1, ElfField[] linkedField) {
        // Applies only when field1 holds a value and the model is a reference table view;
        // otherwise -1. Without linked fields, a key array reaching the shown column is built with
        // field1 there and earlier slots null. Example: shown column 2 gives length 3, so columns
        // 0 and 1 must hold null and column 2 must equal field1's text.
        if (field1.getFacetObj() != null && getModel() instanceof ReferenceComboBoxTableViewModel) {
            ReferenceComboBoxTableViewModel model = (ReferenceComboBoxTableViewModel) getModel();
            int sc = model.getShownColumn();
            if (linkedField == null) {
                linkedField = new ElfField[sc + 1];
                linkedField[sc] = field1;
            }
            // The array length becomes linkedFieldSize, which bounds the columns the editor
            // document compares when refining a match.
            linkedFieldSize = linkedField.length;
            if (linkedField.length > model.getColumnCount()) {
                Logger.getLogger(ElfComboBox.class.getName()).log(Level.INFO,
                        "Error in ElfComboBox.findIndexOfItem: linkedField.length > model.getColumnCount()");
                return -1;
            }
            // Returns the first row whose leading columns all agree with the linked fields.
            for (int m = 0; m < model.getSize(); m++) {
                if (compareRows(linkedField, model, m)) {
                    return m;
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup for a historized table view model.
     */
    int findIndexOfItemWhenSelectedHT(ElfField field1, ElfField[] linkedField) {
        if (field1.getFacetObj() != null && getModel() instanceof HistorizeComboBoxTableViewModel) {
            HistorizeComboBoxTableViewModel model = (HistorizeComboBoxTableViewModel) getModel();
            int sc = model.getShownColumn();
            if (linkedField == null) {
                linkedField = new ElfField[sc + 1];
                linkedField[sc] = field1;
            }
            linkedFieldSize = linkedField.length;
            if (linkedField.length > model.getColumnCount()) {
                Logger.getLogger(ElfComboBox.class.getName()).log(Level.INFO,
                        "Error in ElfComboBox.findIndexOfItem: linkedField.length > model.getColumnCount()");
                return -1;
            }
            for (int m = 0; m < model.getSize(); m++) {
                if (compareRows(linkedField, model, m)) {
                    return m;
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup for an Aref table view model; an oversized linked field array is logged at FINE.
     */
    int findIndexOfItemWhenSelectedAref(ElfField field1, ElfField[] linkedField) {
        if (field1.getFacetObj() != null && getModel() instanceof ArefComboBoxTableViewModel) {
            ArefComboBoxTableViewModel model = (ArefComboBoxTableViewModel) getModel();
            int sc = model.getShownColumn();
            if (linkedField == null) {
                linkedField = new ElfField[sc + 1];
                linkedField[sc] = field1;
            }
            linkedFieldSize = linkedField.length;
            if (linkedField.length > model.getColumnCount()) {
                Logger.getLogger(ElfComboBox.class.getName()).log(Level.FINE,
                        "Error in ElfComboBox.findIndexOfItem: linkedField.length > model.getColumnCount()");
                return -1;
            }
            for (int m = 0; m < model.getSize(); m++) {
                if (compareRows(linkedField, model, m)) {
                    return m;
                }
            }
        }
        return -1;
    }

    /**
     * A field holding a value must equal the cell's text exactly, case included, with a null cell
     * read as an empty string; a null field, or one without a value, requires a null cell. Only
     * the first fields.length columns are checked.
     */
    private boolean compareRows(ElfField[] fields, ReferenceComboBoxTableViewModel model, int line) {
        for (int i = 0; i < fields.length; i++) {
            Object value = model.getValueAt(line, i);

            if (fields[i] != null && fields[i].getFacetObj() != null) {
                String s = fields[i].getFacetObj().getString();
                if (value != null) {
                    value = value.toString();
                } else {
                    value = "";
                }

                // The static toString helper returns the already-converted string unchanged.
                if (s.compareTo(toString(value)) != 0) {
                    return false;
                }
            } else {
                if (value != null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Keeps the editor field's orientation in step with the combo's.
     */
    public void applyComponentOrientation(ComponentOrientation o) {
        super.applyComponentOrientation(o);
        if (getTextFieldEditor() != null) {
            getTextFieldEditor().applyComponentOrientation(o);
        }
    }

    /**
     * Same row test as the reference variant, for historized models.
     */
    private boolean compareRows(ElfField[] fields, HistorizeComboBoxTableViewModel model, int line) {
        for (int i = 0; i < fields.length; i++) {
            Object value = model.getValueAt(line, i);

            if (fields[i] != null && fields[i].getFacetObj() != null) {
                String s = fields[i].getFacetObj().getString();
                if (value != null) {
                    value = value.toString();
                } else {
                    value = "";
                }

                if (s.compareTo(toString(value)) != 0) {
                    return false;
                }
            } else {
                if (value != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same row test again, for Aref models.
     */
    private boolean compareRows(ElfField[] fields, ArefComboBoxTableViewModel model, int line) {
        for (int i = 0; i < fields.length; i++) {
            Object value = model.getValueAt(line, i);
            if (fields[i] != null && fields[i].getFacetObj() != null) {
                String s = fields[i].getFacetObj().getString();
                if (value != null) {
                    value = value.toString();
                } else {
                    value = "";
                }

                if (s.compareTo(toString(value)) != 0) {
                    return false;
                }
            } else {
                if (value != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @see so.kernel.client.elf.ElfRenderable#elfSetEnabled(boolean)
     */
    @Override
    public void elfSetEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            setEnabled(enabled);
        }
    }

    /**
     * Sets the font and remembers it when it is installed during a UI update.
     */
    @Override
    public void setFont(Font f) {
        // Every font reaches the superclass; only one set while updateUI runs is recorded as the
        // fallback used by setNewElfVisualPage and refreshProperties.
        super.setFont(f);
        if (inUpdateUI) {
            lastUIFont = f;
        }
    }

    /**
     * @see javax.swing.JComponent#updateUI()
     */
    @Override
    public void updateUI() {
        // The flag brackets the superclass update, during which the look and feel installs its
        // font through setFont; the finally block clears it even if the update throws.
        try {
            inUpdateUI = true;
            super.updateUI();
        } finally {
            inUpdateUI = false;
        }
    }

    /**
     * @return the text of the editor, or the matching item's text when the editor text matches an item
     */
    public String getFinalText() {
        // The editor must exist, since getEditor is dereferenced directly. The search mirrors the
        // one run while typing: binary search for sorted models, prefix scan otherwise.
        JTextField textField = (JTextField) getEditor().getEditorComponent();
        if (textField == null) {
            return null;
        }
        String newText = textField.getText();
        if (textField.getDocument() instanceof ReferenceComboBoxDocument) {
            ReferenceComboBoxDocument ref = (ReferenceComboBoxDocument) textField.getDocument();
            ComboBoxModel model = getModel();
            int result;
            if (model instanceof Sorter) {
                result = ref.binarySearch(newText);
            } else {
                result = ref.sequentialSearch(newText);
            }
            if (result >= 0) {
                String old = String.valueOf(model.getElementAt(result));
                // When the found item equals the typed text ignoring case, the item is selected
                // and its own text is returned untrimmed. Example: "paris" with item "Paris"
                // returns "Paris".
                if (old.equalsIgnoreCase(newText)) {
                    setSelectedIndex(result);
                    return String.valueOf(getSelectedItem());
                }
            }
        }
        // Otherwise, including when the editor uses another document, the typed text is returned
        // without surrounding whitespace.
        return newText.trim();
    }

    /**
     * Enables free-text selection, consulted by both insertString and remove in the editor
     * document.
     */
    public void setTextHistory(boolean textHistory) {
        this.textHistory = textHistory;
    }

    public boolean isTextHistory() {
        return textHistory;
    }

}
