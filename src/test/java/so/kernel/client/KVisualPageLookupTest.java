/*
 * Tests KVisualPage.addFacet for lookup combos. Each test binds a DataSet field to a combo through
 * a reference, history, aref, restrict or chain model and a KLookupModel column layout. It then
 * checks the combo's model type, its elements, its table rows, and that a selection writes back to
 * the field. Shared helpers build two-column rows from flat value arrays. A small aref Table holds
 * back its tasks until setReady is called. Two readers turn a ComboBoxModel, or one TableModel
 * row, into a list. JUnit makes a new instance for each test, so each test gets its own page,
 * DataSet and country field.
 */
package so.kernel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;
import so.aref.AbstractArefObject;
import so.kernel.client.lookup.RestrictedLookupChain;
import so.kernel.client.lookup.SimpleController;
import so.kernel.client.lookup.util.LookupSlowTableViewModel;
import so.kernel.client.swing.model.ArefComboBoxTableViewModel;
import so.kernel.client.swing.model.HistorizeComboBoxTableViewModel;
import so.kernel.client.swing.model.ReferenceComboBoxTableViewModel;
import so.kernel.client.swing.model.RestrictArefComboBoxModelWithCriteria;
import so.kernel.client.swing.model.RestrictComboBoxModel;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.ReferenceObject;
import so.kernel.core.aref.AbstractArefModel;
import so.kernel.core.aref.ArefModel;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.swing.KComboBox;
import so.swing.model.HiddenComboBoxSorter;

class KVisualPageLookupTest {

    /**
     * Lookup layout shared by most combos here; the popup test ties its 300 to the popup width and
     * code:80 to the first column's maximum width.
     */
    static final KLookupModel CODE_NAME = KLookupModel.parse("5;code;300;code:80,name:220");
    /**
     * Code/name pairs read two at a time; the order PL, DE, AT is deliberately unsorted so the
     * tests can see combos sort by code into AT, DE, PL.
     */
    static final String[] COUNTRIES = {"PL", "Poland", "DE", "Germany", "AT", "Austria"};

    /** A reference table of rows with the two columns: PL, Poland, DE, Germany, ... */
    static DefaultReferenceModel reference(String c1, String c2, String... values) {
        // Wraps the rows in a ReferenceObject built with 0; the refresh test later replaces it
        // with one built with 1.
        return new DefaultReferenceModel(new ReferenceObject(0, rows(c1, c2, values)), null);
    }

    /**
     * Pairs consecutive values into one row with fields c1 and c2, e.g. PL, Poland becomes
     * code=PL, name=Poland; an empty array gives no rows.
     */
    static List<DataSet> rows(String c1, String c2, String... values) {
        List<DataSet> rows = new ArrayList<DataSet>();
        for (int i = 0; i < values.length; i += 2) {
            DataSet row = new DataSet();
            row.add(c1).tryToSetContent(values[i]);
            row.add(c2).tryToSetContent(values[i + 1]);
            rows.add(row);
        }
        return rows;
    }

    /** A code/name aref table, loaded when setReady is called. */
    static class Table extends AbstractArefObject {
        /**
         * Flat pairs, so row r is at indexes 2r and 2r+1: with PL, Poland, DE, Germany, row 1
         * column 1 reads index 3, Germany.
         */
        final String[] values;
        /**
         * Tasks queued by addTask while not ready; setReady runs them in order, and the list is
         * kept after running.
         */
        final List<Runnable> tasks = new ArrayList<Runnable>();
        boolean ready;

        Table(String... values) {
            this.values = values;
        }

        void setReady() {
            ready = true;
            tasks.forEach(Runnable::run);
        }

        /**
         * The table reports no sorted and no sortable columns, so any sorted order the combos show
         * does not come from this table.
         */
        public int getSortedColumn() {
            return -1;
        }

        public boolean supportSort(int column) {
            return false;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "code" : "name";
        }

        public int getRowCount() {
            return values.length / 2;
        }

        public Object getValueAt(int row, int column) {
            return values[row * 2 + column];
        }

        /**
         * Value lookups here always miss, and inserts always go to position 0.
         */
        protected int indexOfImpl(Object value, int column) {
            return -1;
        }

        protected int whereInsertImpl(Object value, int column) {
            return 0;
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * Runs the task at once when ready, otherwise defers it to setReady; this is why a combo
         * over an unready table starts empty.
         */
        public void addTask(Runnable task) {
            if (ready) {
                task.run();
            } else {
                tasks.add(task);
            }
        }

        /**
         * Reader tasks run synchronously on the caller's thread, so model changes are visible when
         * the call returns and no test has to wait.
         */
        public void runReaderTask(Runnable task) {
            task.run();
        }

        public boolean addReaderTask(Runnable task) {
            task.run();
            return true;
        }
    }

    /**
     * Collects elements in display order; for the reference combo these are the codes, while its
     * rows hold code and name.
     */
    static List<Object> elements(ComboBoxModel model) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < model.getSize(); i++) {
            list.add(model.getElementAt(i));
        }
        return list;
    }

    /**
     * Reads one row across every column; callers cast the combo model to TableModel, so this only
     * works on table-view models.
     */
    static List<Object> row(TableModel model, int row) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            list.add(model.getValueAt(row, i));
        }
        return list;
    }

    /**
     * An empty anonymous subclass gives a page with no controls of its own to bind facets on.
     */
    final KVisualPage page = new KVisualPage() {
    };
    final DataSet data = new DataSet();
    /**
     * The shared field bound by most tests; some set its content first to show what a combo does
     * with existing content.
     */
    final DataField country = data.add("country");

    @Test
    void referenceComboShowsSortedCodesTooltipFollowsSelectionAndRefreshes() {
        DefaultReferenceModel ref = reference("code", "name", COUNTRIES);
        KComboBox box = new KComboBox();
        box.setToolTipText("Country");
        // A reference model gives a table-view combo model that lists codes sorted as AT, DE, PL
        // while each row keeps both columns, so index 2 is PL, Poland.
        page.addFacet(box, country, ref, CODE_NAME);
        assertTrue(box.getModel() instanceof ReferenceComboBoxTableViewModel);
        assertEquals(List.of("AT", "DE", "PL"), elements(box.getModel()));
        assertEquals(List.of("PL", "Poland"), row((TableModel) box.getModel(), 2));
        // Selecting a row writes its code to the field and appends that row's name to the box's
        // own tooltip after a comma.
        box.setSelectedIndex(2);
        assertEquals("PL", country.getContent());
        assertEquals("Country, Poland", box.getToolTipText());
        box.setSelectedIndex(0);
        assertEquals("Country, Austria", box.getToolTipText());
        // Replacing the reference object on the model refreshes the combo in place, so only CZ
        // remains.
        ref.setReference(new ReferenceObject(1, rows("code", "name", "CZ", "Czechia")));
        assertEquals(List.of("CZ"), elements(box.getModel()));
    }

    @Test
    void popupShowsTheModelAsTableAndAClickSelectsTheRow() throws Exception {
        KComboBox box = new KComboBox();
        page.addFacet(box, country, reference("code", "name", COUNTRIES), CODE_NAME);
        JFrame frame = new JFrame();
        try {
            // Showing the frame and popup happens on the event thread; packing the frame gives the
            // popup a real size.
            SwingUtilities.invokeAndWait(() -> {
                frame.add(box);
                frame.pack();
                frame.setVisible(true);
                box.showPopup();
            });
            // The combo UI's first accessible child is the popup, and its scroll pane holds a
            // JTable instead of a list.
            BasicComboPopup popup = (BasicComboPopup) box.getUI().getAccessibleChild(box, 0);
            JTable table = (JTable) ((JScrollPane) popup.getComponent(0)).getViewport().getView();
            assertEquals(2, table.getColumnCount());
            assertEquals(80, table.getColumnModel().getColumn(0).getMaxWidth());
            assertEquals(300, popup.getWidth());
            // A release at y + 2 inside row 1 (sorted AT, DE, PL, so DE) selects it, writes DE to
            // the field and closes the popup.
            SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED,
                    0, 0, 5, table.getCellRect(1, 1, true).y + 2, 1, false)));
            assertEquals("DE", country.getContent());
            assertFalse(box.isPopupVisible());
        } finally {
            frame.dispose();
        }
    }

    @Test
    void withoutAModelTheComboHoldsTheContentOrNa() {
        KComboBox box = new KComboBox();
        // With a null reference model and an empty field, the combo still gets a model, holding
        // only n/a.
        page.addFacet(box, country, (DefaultReferenceModel) null, CODE_NAME);
        assertEquals(List.of("n/a"), elements(box.getModel()));
        country.tryToSetContent("PL");
        // Once the field holds PL, a null history model gives a plain DefaultComboBoxModel
        // containing that content.
        page.addFacet(box, country, (DefaultHistorizeModel) null, new KLookupModel("code"));
        assertTrue(box.getModel() instanceof DefaultComboBoxModel);
        assertEquals(List.of("PL"), elements(box.getModel()));
        JComboBox plain = new JComboBox();
        // Given a column name instead of a KLookupModel, a plain JComboBox lists that column's
        // values in the reference's row order, unsorted.
        page.addFacet(plain, data.add("name"), reference("code", "name", COUNTRIES), "name");
        assertEquals(List.of("Poland", "Germany", "Austria"), elements(plain.getModel()));
    }

    @Test
    void historyAndArefCombosShowTheirTableOnceLoaded() {
        Table table = new Table("PL", "Poland", "DE", "Germany");
        KComboBox htBox = new KComboBox();
        // Both models wrap the same Table, which is not ready yet, so their load tasks stay
        // queued.
        page.addFacet(htBox, country, new DefaultHistorizeModel(table, null), CODE_NAME);
        KComboBox arefBox = new KComboBox();
        page.addFacet(arefBox, country, (ArefModel) new AbstractArefModel(table, null) {
        }, CODE_NAME);
        assertTrue(htBox.getModel() instanceof HistorizeComboBoxTableViewModel);
        assertTrue(arefBox.getModel() instanceof ArefComboBoxTableViewModel);
        // Before setReady the history combo is empty; after the queued tasks run, its codes appear
        // sorted as DE, PL.
        assertEquals(0, htBox.getModel().getSize());
        table.setReady();
        assertEquals(List.of("DE", "PL"), elements(htBox.getModel()));
        // The aref combo sorts too: row 0 is DE, Germany, though the table lists PL first.
        assertEquals(List.of("DE", "Germany"), row((TableModel) arefBox.getModel(), 0));
    }

    @Test
    void multiDataWithoutAModelShowsOneRowOfTheFields() {
        DataField name = data.add("name");
        country.tryToSetContent("PL");
        DataField[] fields = {country, name};
        KComboBox box = new KComboBox();
        // With a null reference model and a layout naming only code, addFacet returns null; with
        // CODE_NAME later it returns a value.
        assertNull(page.addFacet(box, fields, (DefaultReferenceModel) null, new KLookupModel("code")));
        page.addFacet(box, fields, (DefaultHistorizeModel) null, CODE_NAME);
        // Without a model the combo shows one row built from the fields' contents: PL from country
        // and n/a for the empty name.
        assertEquals(List.of("PL", "n/a"), row((TableModel) box.getModel(), 0));
        KComboBox arefBox = new KComboBox();
        page.addFacet(arefBox, fields, (ArefModel) null, CODE_NAME);
        assertEquals(List.of("PL", "n/a"), row((TableModel) arefBox.getModel(), 0));
        assertNotNull(page.addFacet(box, fields, (DefaultReferenceModel) null, CODE_NAME));
        // Binding the same box again with a null reference model and CODE_NAME replaces the row,
        // now PL in both columns, and still only one row.
        assertEquals(List.of("PL", "PL"), row((TableModel) box.getModel(), 0));
        assertEquals(1, box.getModel().getSize());
    }

    @Test
    void restrictModelsOfferAllowedRowsAndDropAStaleSelection() {
        RestrictComboBoxModel model = new RestrictComboBoxModel(reference("code", "name", COUNTRIES), CODE_NAME, null);
        KComboBox box = new KComboBox();
        page.addFacet(box, country, model, CODE_NAME, 5);
        box.setSelectedItem("PL");
        assertEquals("PL", box.getSelectedItem());
        // The restrict predicate hides rows whose code fails it; because the selected PL is
        // hidden, the selection drops to null.
        model.setRestrict(row -> !"PL".equals(row.get("code")));
        assertEquals(List.of("AT", "DE"), elements(box.getModel()));
        assertNull(box.getSelectedItem());
        box.setSelectedItem("DE");
        // A new restrict that still allows the selected DE keeps the selection.
        model.setRestrict(row -> !"AT".equals(row.get("code")));
        assertEquals("DE", box.getSelectedItem());

        Table table = new Table(COUNTRIES);
        // Readying the table before binding makes addTask run each task at once, so the combo is
        // filled immediately.
        table.setReady();
        RestrictArefComboBoxModelWithCriteria aref = new RestrictArefComboBoxModelWithCriteria(
                new AbstractArefModel(table, null) {
                }, CODE_NAME, "name");
        page.addFacet(box, country, aref, CODE_NAME, 5);
        // The aref restrict model filters on its name column: Germany leaves only DE, and a null
        // criteria brings back all three rows.
        aref.setCriteria("Germany");
        assertEquals(List.of("DE"), elements(box.getModel()));
        aref.setCriteria((Object) null);
        assertEquals(3, box.getModel().getSize());
    }

    @Test
    void chainFieldOffersOnlyTheRowsItsRestrictAllows() {
        DefaultReferenceModel cities = reference("country", "city",
                "PL", "Krakow", "DE", "Berlin", "PL", "Gdansk", "DE", "Bonn");
        // The controller gets three level names and two column names; the map supplies reference
        // models only for countries and cities, so streets has none.
        RestrictedLookupChain chain = new RestrictedLookupChain(new SimpleController(
                new String[] {"countries", "cities", "streets"}, new String[] {"country", "city"}),
                Map.of("countries", reference("code", "name", COUNTRIES), "cities", cities));
        country.tryToSetContent("PL");
        DataField city = data.add("city");
        DataField street = data.add("street");
        // Fields are added in order, and the test reads country, city and street back as
        // chain.getField(0), (1) and (2).
        chain.addField(country);
        chain.addField(city);
        chain.addField(street);
        KComboBox box = new KComboBox();
        // Binding level 1 with country PL shows only the PL cities, sorted as Gdansk, Krakow,
        // through a HiddenComboBoxSorter.
        page.addFacet(box, chain, 1, "city");
        assertTrue(box.getModel() instanceof HiddenComboBoxSorter);
        assertEquals(List.of("Gdansk", "Krakow"), elements(box.getModel()), "no city yet: the cities of PL");
        KComboBox byIndex = new KComboBox();
        // The lookup layout can also be given as a string, with the same city list.
        page.addFacetReference(byIndex, chain, 1, "20;city;200;city:100,country:100");
        assertEquals(List.of("Gdansk", "Krakow"), elements(byIndex.getModel()));
        KComboBox slow = new KComboBox();
        // With two fields and this layout, the combo gets the slow table model, and row 0 holds
        // city then country as the layout orders them.
        page.addFacet(slow, new DataField[] {country, city}, chain, chain.getField(1), 1,
                KLookupModel.parse("-1;city;200;city:100,country:100"));
        assertTrue(slow.getModel() instanceof LookupSlowTableViewModel);
        assertEquals(List.of("Gdansk", "PL"), row((TableModel) slow.getModel(), 0));

        country.tryToSetContent("DE");
        // After country becomes DE, chain.select on the country field brings both city combos to
        // Berlin, Bonn.
        chain.select(chain.getField(0));
        assertEquals(List.of("Berlin", "Bonn"), elements(box.getModel()));
        assertEquals(List.of("Berlin", "Bonn"), elements(slow.getModel()));

        KComboBox fixed = new KComboBox();
        // Level 2 has no reference model in the map, so its combo holds only n/a.
        page.addFacet(fixed, chain, 2, "street");
        assertEquals(List.of("n/a"), elements(fixed.getModel()));
        // Binding the city chain field with only the country field and CODE_NAME is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> page.addFacet(
                new KComboBox(), new DataField[] {country}, chain, chain.getField(1), CODE_NAME));
    }
}
