/*
 * Exercises ElfComboBox's editable text completion and rendering on the event thread. Each test
 * builds a combo over either a sorted table model (HiddenComboBoxSorter) or a plain list model.
 * Keys are fed through the editor's replaceSelection, so each typed character replaces the
 * selected completion suffix, and the tests check the editor text, the selected range and the
 * selected item. Further cases cover deletions, a length limit set by a pattern, the final text,
 * rows linked to other fields, and colours, font scale and orientation taken from a KVisualPage.
 */
package so.kernel.client.elf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

import so.kernel.client.KLookupModel;
import so.kernel.client.KVisualPage;
import so.kernel.client.swing.model.ReferenceComboBoxTableViewModel;
import so.kernel.core.DataSet;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.ReferenceObject;
import so.kernel.core.format.TextPatternFormatter;
import so.swing.model.HiddenComboBoxSorter;

class ElfComboBoxTest {

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Runs the body on the event dispatch thread, rethrowing its failure. */
    private static void onEdt(Body body) throws Exception {
        // Errors and exceptions are kept apart so each is rethrown with its own type; an assertion
        // failure then reaches JUnit as itself rather than wrapped by invokeAndWait.
        Exception[] failure = new Exception[1];
        Error[] error = new Error[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Exception e) {
                failure[0] = e;
            } catch (Error e) {
                error[0] = e;
            }
        });
        // Only one of the two can be set, because the body either throws once or completes.
        if (error[0] != null) {
            throw error[0];
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** An editable combo over the items, sorted (HiddenComboBoxSorter) or in list order. */
    @SuppressWarnings("unchecked")
    private static ElfComboBox combo(boolean sorted, String... items) {
        ElfComboBox combo = ElfComboBox.createElfComboBox();
        if (sorted) {
            DefaultTableModel table = new DefaultTableModel(new Object[] {"name"}, 0);
            for (String item : items) {
                table.addRow(new Object[] {item});
            }
            combo.setModel(new HiddenComboBoxSorter(0, table));
        } else {
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(items);
            // A DefaultComboBoxModel built from a non-empty array selects its first item, so the
            // selection is cleared to start empty.
            model.setSelectedItem(null);
            combo.setModel(model);
        }
        return combo;
    }

    /** Types the text key by key: each key replaces the editor's selection. */
    private static JTextField type(ElfComboBox combo, String keys) {
        JTextField editor = combo.getTextFieldEditor();
        for (char c : keys.toCharArray()) {
            editor.replaceSelection(String.valueOf(c));
        }
        return editor;
    }

    @Test
    void typingCompletesToFirstMatchKeepingItsCaseAndSelectsTheCompletion() throws Exception {
        onEdt(() -> {
            ElfComboBox sorted = combo(true, "Zurich", "Parma", "Paris", "Bern", "Berlin");
            // Sorted order is Berlin, Bern, Paris, Parma, Zurich, so "par" completes to Paris; the
            // typed part takes the item's case, and the added suffix "is" stays selected.
            JTextField editor = type(sorted, "par");
            assertEquals("Paris", editor.getText());
            assertEquals("is", editor.getSelectedText());
            assertEquals("Paris", sorted.getSelectedItem());
            // "m" replaces the selected "is", giving "Parm", which now matches only Parma.
            editor = type(sorted, "m");
            assertEquals("Parma", editor.getText());
            assertEquals("Parma", sorted.getSelectedItem());

            ElfComboBox unsorted = combo(false, "Zurich", "Parma", "Paris", "Bern", "Berlin");
            // In list order Parma comes before Paris, so the upper-case "PAR" completes to Parma.
            editor = type(unsorted, "PAR");
            assertEquals("Parma", editor.getText());
            assertEquals("ma", editor.getSelectedText());
            assertEquals("Parma", unsorted.getSelectedItem());
            type(unsorted, "i");
            assertEquals("Paris", unsorted.getSelectedItem());
        });
    }

    @Test
    void withoutAutoSelectOnlyTheSuffixIsAdded() throws Exception {
        onEdt(() -> {
            ElfComboBox combo = combo(true, "Paris", "Rome");
            // With auto-select off the typed text keeps its own case, only the suffix is appended
            // and selected, and no item is selected.
            combo.setAutoSelect(false);
            JTextField editor = type(combo, "par");
            assertEquals("paris", editor.getText());
            assertEquals("is", editor.getSelectedText());
            assertNull(combo.getSelectedItem());
        });
    }

    @Test
    void noMatchClearsTheSelectionOrKeepsTheTextWithTextHistory() throws Exception {
        onEdt(() -> {
            ElfComboBox sorted = combo(true, "Paris", "Parma", "Rome");
            type(sorted, "parm");
            assertEquals("Parma", sorted.getSelectedItem());
            // "Parmx" matches nothing, so the selection is cleared to index -1.
            type(sorted, "x");
            assertNull(sorted.getSelectedItem());
            assertEquals(-1, sorted.getSelectedIndex());

            for (boolean isSorted : new boolean[] {true, false}) {
                ElfComboBox history = combo(isSorted, "Rome", "Parma", "Paris");
                // With text history an unmatched text becomes the selected item itself at index
                // -1; "Par" keeps the case of the first completion, whichever item it was, and "x"
                // replaced its suffix.
                history.setTextHistory(true);
                JTextField editor = type(history, "parx");
                assertEquals("Parx", editor.getText());
                assertEquals("Parx", history.getSelectedItem());
                assertEquals(-1, history.getSelectedIndex());
            }
        });
    }

    @Test
    void deletingReselectsAnExactMatch() throws Exception {
        onEdt(() -> {
            ElfComboBox combo = combo(true, "Rome", "Parisian", "Paris");
            // "parisi" completes to Parisian with "an" selected; remove(6, 2) deletes that suffix
            // and Parisian stays selected; removing the "i" at 5 leaves "Paris", an exact item,
            // which is selected.
            JTextField editor = type(combo, "parisi");
            assertEquals("Parisian", combo.getSelectedItem());
            editor.getDocument().remove(6, 2);
            assertEquals("Parisian", combo.getSelectedItem());
            editor.getDocument().remove(5, 1);
            assertEquals("Paris", editor.getText());
            assertEquals("Paris", combo.getSelectedItem());
        });
    }

    @Test
    void patternLimitsTheLength() throws Exception {
        onEdt(() -> {
            ElfComboBox combo = combo(false, "Rome");
            // With this pattern the editor holds at most four characters: a six-character insert
            // keeps the first four, and a further key is refused.
            combo.setPattern(new TextPatternFormatter("4"));
            JTextField editor = combo.getTextFieldEditor();
            editor.getDocument().insertString(0, "abcdef", null);
            assertEquals("abcd", editor.getText());
            type(combo, "g");
            assertEquals("abcd", editor.getText());
        });
    }

    @Test
    void finalTextIsTheMatchingItemOrTheTrimmedText() throws Exception {
        onEdt(() -> {
            ElfComboBox combo = combo(false, "Rome", "Paris");
            combo.setAutoSelect(false);
            JTextField editor = type(combo, "paris");
            assertEquals("paris", editor.getText());
            // getFinalText returns the matching item's own spelling and selects it, even with
            // auto-select off.
            assertEquals("Paris", combo.getFinalText());
            assertEquals("Paris", combo.getSelectedItem());

            // The halving search ends at the nearest item ("Oslo"), which is no match.
            ElfComboBox free = combo(true, "Oslo", "Rome");
            // setText bypasses typing; "Bonn" matches no item, so the text itself is returned and
            // nothing is selected.
            free.getTextFieldEditor().setText("Bonn");
            assertEquals("Bonn", free.getFinalText());
            assertNull(free.getSelectedItem());
        });
    }

    private static DataSet row(String country, String city) {
        DataSet row = new DataSet();
        row.add("country").tryToSetContent(country);
        // Distinct objects: the combo finds its selected row by identity.
        row.add("city").tryToSetContent(new String(city));
        return row;
    }

    @Test
    void linkedFieldsFindTheirRowAndKeepItWhileTyping() throws Exception {
        onEdt(() -> {
            List<DataSet> rows = new ArrayList<>();
            rows.add(row("France", "Paris"));
            rows.add(row("USA", "PARIS"));
            rows.add(row("Italy", "Rome"));
            ElfComboBox combo = ElfComboBox.createElfComboBox();
            combo.setModel(new ReferenceComboBoxTableViewModel(new DefaultReferenceModel(new ReferenceObject(1, rows), null),
                    KLookupModel.parse("20;city;300;country:100,city:200")));

            ElfField paris = new ElfField("PARIS");
            // Among rows whose city equals the field's value, the linked fields pick the row: with
            // USA given this is row 1 (USA, PARIS). A null array, an array of null fields or a
            // null value all give -1.
            assertEquals(1, combo.findIndexOfItemWhenSelected(paris, new ElfField[] {new ElfField("USA"), paris}));
            assertEquals(-1, combo.findIndexOfItemWhenSelected(paris, null));
            assertEquals(-1, combo.findIndexOfItemWhenSelected(paris, new ElfField[3]));
            assertEquals(-1, combo.findIndexOfItemWhenSelected(new ElfField(null), null));
            assertEquals(0, combo.findIndexOfItemWhenSelected(new ElfField("Paris"),
                    new ElfField[] {new ElfField("France"), new ElfField("Paris")}));

            // Retyping the city keeps the row of the linked country, also the first row.
            combo.setSelectedIndex(0);
            JTextField editor = combo.getTextFieldEditor();
            assertEquals("Paris", editor.getText());
            // Deleting and retyping the last letter must end on row 0 again, not on row 1, whose
            // city differs only in case.
            editor.getDocument().remove(4, 1);
            editor.getDocument().insertString(4, "s", null);
            assertEquals("Paris", editor.getText());
            assertEquals(0, combo.getSelectedIndex());
        });
    }

    @Test
    void renderingFollowsThePageStatusAndScale() throws Exception {
        onEdt(() -> {
            KVisualPage page = new KVisualPage();
            page.setDefaultJTextFieldFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            page.setDefaultJTextFieldColor(Color.black, Color.white, false);
            page.setDefaultWarningJTextFieldColor(Color.black, Color.yellow, true);
            page.setDefaultErrorJTextFieldColor(Color.blue, Color.red, true);
            ElfComboBox combo = combo(false, "Rome");
            // Scale is a percentage of the page's 10-point font: 150 gives 15, and 200 later gives
            // 20.
            combo.setNewScale(150);
            combo.setNewElfVisualPage(page);
            assertEquals(15f, combo.getFont().getSize2D());
            // An ERROR status takes the page's error colours and opacity flag: red background and
            // opaque editor, blue foreground; WARNING and no status switch to their own colours
            // the same way.
            combo.updateProperties(ErrorStatus.ERROR, false, true);
            assertEquals(Color.red, combo.getTextFieldEditor().getBackground());
            assertEquals(Color.blue, combo.getForeground());
            assertEquals(true, combo.getTextFieldEditor().isOpaque());
            combo.updateProperties(ErrorStatus.WARNING, false, true);
            assertEquals(Color.yellow, combo.getBackground());
            combo.updateProperties(null, false, true);
            assertEquals(Color.white, combo.getBackground());
            assertEquals(false, combo.isOpaque());
            combo.setNewScale(200);
            assertEquals(20f, combo.getFont().getSize2D());

            // The default locale is switched to Arabic just while one combo is built and is
            // restored in finally for later tests; a combo built under it lays out right to left.
            Locale locale = Locale.getDefault();
            try {
                Locale.setDefault(new Locale("ar"));
                ElfComboBox arabic = combo(false, "Rome");
                assertEquals(ComponentOrientation.RIGHT_TO_LEFT, arabic.getTextFieldEditor().getComponentOrientation());
            } finally {
                Locale.setDefault(locale);
            }
        });
    }
}
