/*
 * Tests whole KVisualPage instances on the Swing event thread. CustomerPage builds its controls in
 * the constructor, adds labels through a locale-specific method, and binds fields in initFacets.
 * Tests show it in a VisualDocument on a desktop pane inside a frame. The edt helper runs each
 * test body through invokeAndWait and rethrows any Error or Exception caught there, so assertion
 * failures reach JUnit. Every window and frame shown is recorded and disposed after each test. The
 * tests cover styling, each facet kind's two-way binding, format names looked up on a server, the
 * designer under a Design operation, locale switches with mirroring, desktop save/load and page
 * events.
 */
package so.kernel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.Rule;
import so.kernel.core.client.rules.KR_SuspendOperationDone;
import so.kernel.core.events.client.VisualPageEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.swing.KImageViewer;
import so.swing.KLabel;
import so.swing.KPopupBox;
import so.swing.KTextAreaScroll;
import so.swing.KTextField;
import so.swing.KTitleStripe;

class KVisualPageTest {

    /** A page as applications write them: controls in the constructor, labels per locale, facets in initFacets. */
    public static class CustomerPage extends KVisualPage {

        /**
         * Both fields are added with bounds and a label text in the constructor; initFacets binds
         * them to the customer fields.
         */
        final KTextField name = new KTextField();
        final KTextField amount = new KTextField();
        /**
         * Records which locale variant ran, so the language test can count re-initialisations.
         */
        final List<String> localeRuns = new ArrayList<String>();

        public CustomerPage() {
            setPreferredSize(new java.awt.Dimension(600, 300));
            add(120, 10, 100, 20, name, "Name");
            add(120, 40, 100, 20, amount, "Amount");
            // Runs the initVisualControls variant for the current locale; under English only the
            // default runs, once.
            initVisualControlsI18n();
        }

        void initVisualControls() {
            localeRuns.add("default");
            add(10, 10, 100, 20, "Name");
        }

        /**
         * The _ar suffix selects this variant for both ar and ar_EG in the language test; it puts
         * its own label text where the default one goes.
         */
        void initVisualControls_ar() {
            localeRuns.add("ar");
            add(10, 10, 100, 20, "\u0627\u0633\u0645");
        }

        @Override
        public void initFacets() {
            addFacetText(name, de("name"), "20");
            // The amount format drives the error styling and parsing checked in the layout test.
            addFacetNumeric(amount, de("amount"), "#,##0.00");
        }
    }

    /**
     * JUnit supplies a new temporary directory per test; the design test sends design files there.
     */
    @TempDir
    File tmp;
    /**
     * Collected so closeFrames can dispose the document windows first and then their frames.
     */
    final List<JFrame> frames = new ArrayList<JFrame>();
    final List<VisualDocument> windows = new ArrayList<VisualDocument>();

    /**
     * invokeAndWait would wrap a thrown exception, so it is caught inside the runnable and
     * rethrown afterwards unwrapped; an Error is checked first.
     */
    static void edt(ThrowingRunnable r) throws Exception {
        Exception[] failure = new Exception[1];
        Error[] error = new Error[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                failure[0] = e;
            } catch (Error e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Like Runnable, but allows checked exceptions, so test bodies can call throwing APIs
     * directly.
     */
    interface ThrowingRunnable {

        void run() throws Exception;
    }

    /**
     * Builds a Customer document with a customer data set of name and amount; a non-null name
     * starts operation 1 with that name, and Design brings up the designer.
     */
    static KDocument document(String operation) {
        KDocument doc = new KDocument("Customer");
        DataSet ds = doc.addDataSet(new DataSet("customer"));
        ds.add("name");
        ds.add("amount");
        if (operation != null) {
            doc.startOperation(new Operation(1, operation, false));
        }
        return doc;
    }

    /** Shows the page in its document window, as the desktop does. */
    VisualDocument show(KVisualPage page, KDocument doc) {
        // The document window goes into a desktop pane that is the frame's content, sized 700 by
        // 400, and both are recorded for disposal.
        VisualDocument vd = new VisualDocument(doc, page);
        JFrame f = new JFrame();
        JDesktopPane desk = new JDesktopPane();
        f.setContentPane(desk);
        desk.add(vd);
        vd.setVisible(true);
        f.setSize(700, 400);
        f.setVisible(true);
        frames.add(f);
        windows.add(vd);
        return vd;
    }

    @AfterEach
    void closeFrames() throws Exception {
        // Disposal runs on the event thread after every test, including failed ones.
        edt(() -> {
            windows.forEach(VisualDocument::dispose);
            frames.forEach(JFrame::dispose);
        });
    }

    @Test
    void layoutTakesPageDefaultsAndRestyles() throws Exception {
        edt(() -> {
            CustomerPage page = new CustomerPage();
            page.addTitleStripe(10, 70, 200, 20, "Title");
            show(page, document(null));
            // The constructor adds the two fields first and then the default label, so the label
            // is component 2 and the stripe added next is component 3.
            JLabel label = (JLabel) page.getComponent(2);
            KTitleStripe stripe = (KTitleStripe) page.getComponent(3);
            assertEquals(page.getDefaultJLabelForeground(), label.getForeground());
            assertEquals(page.getDefaultJTextFieldBackground(), page.name.getBackground());
            assertEquals(page.getDefaultJTextFieldBorder(), page.name.getBorder());

            // After new defaults are set, the repaint calls apply them to the existing label,
            // stripe and fields.
            page.setDefaultJLabelColor(Color.green, Color.blue, true);
            page.setDefaultKTitleStripeColor(Color.red, Color.orange, true);
            page.setDefaultJTextFieldColor(Color.black, Color.cyan, true);
            page.repaintJLabel();
            page.repaintKTitleStripe();
            page.repaintFields();
            assertEquals(Color.green, label.getForeground());
            assertTrue(label.isOpaque());
            assertEquals(Color.red, stripe.getLabel().getForeground());
            assertEquals(Color.orange, stripe.getBackground());
            assertEquals(Color.cyan, page.name.getBackground());

            // text the numeric format can't read puts the field in error; its style follows
            page.amount.setText("12x");
            // Unreadable text gives the error background; valid text stores the parsed 1234.5 and
            // brings back the cyan set just before.
            assertEquals(page.getDefaultErrorJTextFieldBackground(), page.amount.getBackground());
            page.amount.setText("1234.5");
            assertEquals(1234.5, ((Number) page.de("amount").getContent()).doubleValue());
            assertEquals(Color.cyan, page.amount.getBackground());
        });
    }

    @Test
    void everyFacetKindShowsDataAndWritesEditsBack() throws Exception {
        edt(() -> {
            KVisualPage page = new KVisualPage() {
            };
            DataSet ds = new DataSet("all");
            JTextField text = new JTextField();
            // The 99-999 mask inserts the dash, so typing 12345 stores 12-345, and writing the
            // field updates the text.
            page.addFacetText(text, ds.add("text"), "99-999");
            text.setText("12345");
            assertEquals("12-345", ds.getField("text").getContent());
            ds.getField("text").tryToSetContent("98-765");
            assertEquals("98-765", text.getText());

            KTextAreaScroll memo = new KTextAreaScroll();
            // The 2x5 spec gives 2 rows and caps content at 10 characters, so the 16-character
            // text is stored as line one i.
            page.addFacetMemo(memo, ds.add("memo"), "2x5");
            assertEquals(2, memo.getTextArea().getRows());
            memo.getTextArea().setText("line one is long");
            assertEquals("line one i", ds.getField("memo").getContent());

            JTextField num = new JTextField();
            page.addFacetNumeric(num, ds.add("num"), "#,##0.00");
            // Numbers are shown with grouping and two decimals (1234.5 as 1,234.50), and typed
            // 7.25 is parsed back.
            ds.getField("num").tryToSetContent(1234.5);
            assertEquals("1,234.50", num.getText());
            num.setText("7.25");
            assertEquals(7.25, ((Number) ds.getField("num").getContent()).doubleValue());

            JTextField big = new JTextField();
            // The BigDecimal facet keeps the typed decimal exactly, 1.125 here.
            page.addFacetBigDecimal(big, ds.add("big"), "0.000");
            big.setText("1.125");
            assertEquals(new BigDecimal("1.125"), ds.getField("big").getContent());

            JTextField integer = new JTextField();
            // With this format a 4-digit entry is refused and leaves the text empty, 123 is stored
            // as an Integer, and the field is right-aligned.
            page.addFacetBigDecimal(integer, ds.add("int"), new KNumericFormat(3, 0, false, true, true));
            integer.setText("1234");
            assertEquals("", integer.getText(), "more digits than allowed can't be typed");
            integer.setText("123");
            assertEquals(123, ds.getField("int").getContent());
            assertEquals(JTextField.RIGHT, integer.getHorizontalAlignment());

            KPopupBox date = new KPopupBox();
            // The date editor parses with the pattern; picking day 3 keeps the month and year
            // already chosen.
            page.addFacetDate(date, ds.add("date"), "yyyy-MM-dd");
            date.getEditor().setText("2024-02-29");
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), ds.getField("date").getContent());
            date.pickDay(3);
            assertEquals("2024-02-03", date.getEditor().getText());

            JComboBox choice = new JComboBox();
            // A choice facet stores the selected index, not the item, and an index written to the
            // field selects the matching item.
            page.addFacetChoice(choice, ds.add("choice"), new Object[]{"a", "b"});
            choice.setSelectedIndex(1);
            assertEquals(1, ds.getField("choice").getContent());
            ds.getField("choice").tryToSetContent(0);
            assertEquals("a", choice.getSelectedItem());

            JComboBox editable = new JComboBox();
            // Both a selected item and text typed into the editor reach the field as the text
            // itself.
            page.addFacet(editable, ds.add("edit"), new Object[]{"x", "y"});
            editable.setSelectedItem("y");
            assertEquals("y", ds.getField("edit").getContent());
            ((JTextField) editable.getEditor().getEditorComponent()).setText("typed");
            assertEquals("typed", ds.getField("edit").getContent());

            JCheckBox check = new JCheckBox();
            page.addFacetCheck(check, ds.add("check"));
            check.setSelected(true);
            assertEquals(Boolean.TRUE, ds.getField("check").getContent());

            KLabel label = new KLabel();
            page.addFacet(label, ds.add("label"));
            ds.getField("label").tryToSetContent("shown");
            assertEquals("shown", label.getText());

            KImageViewer image = new KImageViewer();
            // The field holds the very byte array set on the viewer, as assertSame checks.
            page.addFacetImage(image, ds.add("image"));
            byte[] gif = getClass().getResourceAsStream("/img/BG_System.gif").readAllBytes();
            image.setImageBytes(gif);
            assertSame(gif, ds.getField("image").getContent());

            ButtonGroup group = new ButtonGroup();
            JRadioButton r0 = new JRadioButton();
            JRadioButton r1 = new JRadioButton();
            group.add(r0);
            group.add(r1);
            // The group facet stores the selected button's position in the order the buttons were
            // added, and writing an index selects that button.
            page.addFacet(group, ds.add("group"));
            r1.setSelected(true);
            assertEquals(1, ds.getField("group").getContent());
            ds.getField("group").tryToSetContent(0);
            assertTrue(r0.isSelected());

            JComboBox history = new JComboBox();
            // History content is cut to 10 characters; the selected entry is shared under the key
            // searches, so another combo with that key lists it.
            page.addFacetTextHistory(history, ds.add("hist"), "10", "searches");
            ((JTextField) history.getEditor().getEditorComponent()).setText("first entry");
            assertEquals("first entr", ds.getField("hist").getContent(), "cut to 10 characters");
            history.setSelectedItem("first entr");
            JComboBox other = new JComboBox();
            page.addFacetTextHistory(other, new DataSet().add("h"), "10", "searches");
            assertEquals(Arrays.asList("first entr"), elements(other));
        });
    }

    @Test
    void formatNamesComeFromTheServersDictionary() throws Exception {
        // Connects DesktopMain to a local stub server, so format names given to facets are looked
        // up through that connection.
        so.stub.AppServerStandIn server = new so.stub.AppServerStandIn(new File("stubs/appserver.properties"));
        server.start(0);
        try {
            ConnectionToServerImpl c = new ConnectionToServerImpl(server.url());
            assertTrue(c.connect());
            DesktopMain.connection = c;
            // The dictionary is reset before and after, along with the static connection, so these
            // lookups go to this server and no other test sees them.
            FormatDictionary.reset();
            edt(() -> {
                KVisualPage page = new KVisualPage() {
                };
                DataSet ds = new DataSet();
                JTextField post = new JTextField();
                // Format names resolve through the server: postcode formats 12345 as 12-345, and
                // date shows the day first, separated by dots.
                page.addFacetText(post, ds.add("post"), "postcode");
                post.setText("12345");
                assertEquals("12-345", ds.getField("post").getContent());
                KPopupBox date = new KPopupBox();
                page.addFacetDate(date, ds.add("date"), "date");
                ds.getField("date").tryToSetContent(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"));
                assertEquals("29.02.2024", date.getEditor().getText());
            });
        } finally {
            // The connection is a static shared by all tests, so it is cleared before the server
            // stops.
            DesktopMain.connection = null;
            FormatDictionary.reset();
            server.stop();
        }
    }

    /**
     * Reads items through the combo itself, which includes entries added by a text history.
     */
    static List<Object> elements(JComboBox box) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < box.getItemCount(); i++) {
            l.add(box.getItemAt(i));
        }
        return l;
    }

    @Test
    void designModeMovesRestylesSavesExportsAndDetaches() throws Exception {
        // The designer writes design files under so.designDir, here the test's temporary
        // directory.
        System.setProperty("so.designDir", tmp.getPath());
        edt(() -> {
            CustomerPage plain = new CustomerPage();
            show(plain, document("Edit"));
            // Only a Design operation gets a designer, which is registered as a mouse listener on
            // the page's controls.
            assertNull(plain.getDesigner(), "designer only under Design");

            CustomerPage page = new CustomerPage();
            KPopupBox since = new KPopupBox();
            since.setBounds(120, 70, 100, 20);
            // A control added with addPageControl can be moved as well, and dragging its editor
            // moves the whole box.
            page.addPageControl(since);
            KDocument doc = document("Design");
            VisualDocument vd = show(page, doc);
            AbstractDesigner designer = page.getDesigner();
            assertTrue(Arrays.asList(page.name.getMouseListeners()).contains(designer));
            // A drag from 5,5 to 35,15 is a delta of 30,10, moving name from 120,10 to 150,20; the
            // date box moves 20,10, from 120,70 to 140,80.
            press(page.name, MouseEvent.MOUSE_PRESSED, 5, 5);
            press(page.name, MouseEvent.MOUSE_DRAGGED, 35, 15);
            press(page.name, MouseEvent.MOUSE_RELEASED, 35, 15);
            assertEquals(new java.awt.Point(150, 20), page.name.getLocation());
            press(since.getEditor(), MouseEvent.MOUSE_PRESSED, 5, 5);
            press(since.getEditor(), MouseEvent.MOUSE_DRAGGED, 25, 15);
            press(since.getEditor(), MouseEvent.MOUSE_RELEASED, 25, 15);
            assertEquals(new java.awt.Point(140, 80), since.getLocation(), "the date box moves by its field");

            // a right-click focuses the field first; the border chosen stays when the focus leaves
            page.amount.dispatchEvent(new FocusEvent(page.amount, FocusEvent.FOCUS_GAINED));
            JPopupMenu popup = new JPopupMenu();
            page.composePopupMenu(new MouseEvent(page.amount, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, true), popup);
            JMenu borders = (JMenu) popup.getComponent(0);
            // The first popup entry is a border submenu with one item per border name; clicking
            // the third gives the focused amount field borders.get(2).
            assertEquals(KVisualPage.borderNames.size(), borders.getItemCount());
            borders.getItem(2).doClick();
            page.amount.dispatchEvent(new FocusEvent(page.amount, FocusEvent.FOCUS_LOST));
            // decomposePopupMenu empties the menu again after use.
            page.decomposePopupMenu(popup);
            assertEquals(0, popup.getComponentCount());
            assertSame(KVisualPage.borders.get(2), page.amount.getBorder());
            page.repaintFields();
            assertSame(KVisualPage.borders.get(2), page.amount.getBorder(), "set by hand: kept");

            File export = new File(tmp, "export.properties");
            File ula = new File(tmp, "export.ula");
            ((RuleExportDesign) doc.getAssignableRule(RuleExportDesign.class, new KernelEvent(1224))).setFile(export);
            ((RuleExportDesignToULA) doc.getAssignableRule(RuleExportDesignToULA.class, new KernelEvent(1225))).setFile(ula);
            // With output files set on both export rules, firing their events writes the moved
            // name as 0=150,20,100,20 and a tab-separated line for amount with its chosen border.
            doc.fire(new KernelEvent(1224), page);
            doc.fire(new KernelEvent(1225), page);
            assertTrue(Files.readString(export.toPath()).contains("0=150,20,100,20"));
            assertTrue(Files.readString(ula.toPath()).contains("1\tKTextField\t120\t40\t100\t20\tUnderlined red"));

            // Ending a Design operation is suspended, so the window stays open, and by then the
            // design file for CustomerPage exists.
            vd.endOperation();
            assertTrue(vd.isVisible(), "Design's end is suspended: the window stays");
            assertTrue(AbstractDesigner.designFile(CustomerPage.class).isFile());
            // Closing the window removes the designer, its mouse listeners and the suspension
            // rule.
            vd.doDefaultCloseAction();
            assertNull(page.getDesigner());
            assertFalse(Arrays.asList(page.name.getMouseListeners()).contains(designer));
            assertNull(doc.getAssignableRule(KR_SuspendOperationDone.class, so.kernel.core.KernelEventConstants.OPERATION_DONE));

            // A new page of the same class picks up the saved design: the moved location and the
            // chosen border return.
            CustomerPage next = new CustomerPage();
            show(next, document(null));
            assertEquals(new java.awt.Point(150, 20), next.name.getLocation());
            assertSame(KVisualPage.borders.get(2), next.amount.getBorder());
        });
    }

    static void press(Component c, int id, int x, int y) {
        // A button-1 mouse event at x,y in the component's own coordinates, dispatched straight to
        // it.
        c.dispatchEvent(new MouseEvent(c, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void languageChangeReinitialisesAndMirrorsOnlyWhenNeeded() throws Exception {
        // DesktopMain keeps its locales in static fields; the test saves and restores them by
        // reflection so later tests start with the same locale.
        java.lang.reflect.Field c = DesktopMain.class.getDeclaredField("currentLocale");
        java.lang.reflect.Field p = DesktopMain.class.getDeclaredField("previousLocale");
        c.setAccessible(true);
        p.setAccessible(true);
        Object current = c.get(null);
        Object previous = p.get(null);
        try {
            language();
        } finally {
            c.set(null, current);
            p.set(null, previous);
        }
    }

    void language() throws Exception {
        edt(() -> {
            DesktopMain.setCurrentLocale(Locale.ENGLISH);
            CustomerPage page = new CustomerPage();
            show(page, document(null));
            assertEquals(List.of("default"), page.localeRuns);

            // Arabic runs the _ar variant and mirrors positions across the 600-wide page: x = 600
            // - 120 - 100 = 380.
            DesktopMain.setCurrentLocale(new Locale("ar"));
            assertEquals(List.of("default", "ar"), page.localeRuns);
            assertEquals(600 - 120 - 100, page.name.getX(), "mirrored for right-to-left");
            // ar_EG maps to the same variant and the same direction, so nothing runs again.
            DesktopMain.setCurrentLocale(new Locale("ar", "EG"));
            assertEquals(2, page.localeRuns.size(), "same method and direction: no re-init");
            // German falls back to the default variant and un-mirrors; the old label is replaced,
            // so one JLabel remains.
            DesktopMain.setCurrentLocale(Locale.GERMAN);
            assertEquals("default", page.localeRuns.get(2));
            assertEquals(120, page.name.getX());
            assertEquals(1, Arrays.stream(page.getComponents()).filter(c -> c instanceof JLabel).count());

            KPopupBox date = new KPopupBox();
            JComboBox combo = new JComboBox();
            combo.setEditable(true);
            // An Arabic alt-input locale marks the date and editable combo editors, not plain
            // fields, and the combo stays right-to-left after the page is set left-to-right.
            page.setAltInput(new Locale("ar"));
            page.altInput(date);
            page.altInput(combo);
            assertTrue(page.isAltInput(date.getPopupEditor().getEditorComponent()));
            assertTrue(page.isAltInput(combo.getEditor().getEditorComponent()));
            assertFalse(page.isAltInput(page.name));
            page.applyComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
            assertFalse(combo.getComponentOrientation().isLeftToRight());
        });
    }

    @Test
    void desktopRoundTripAndPageEventsReachTheDataSet() throws Exception {
        List<VisualPageEvent> events = new ArrayList<VisualPageEvent>();
        edt(() -> {
            KDocument doc = document(null);
            // Records every event 263 that reaches the document and returns false.
            doc.addRule(new Rule() {
                @Override
                public boolean apply(KernelEvent event, Object source) {
                    events.add((VisualPageEvent) event);
                    return false;
                }
            }, new KernelEvent(263));
            CustomerPage page = new CustomerPage();
            show(page, doc);
            DataSet attached = new DataSet("extra");
            attached.add("note").tryToSetContent("kept");
            // The attached data set and the page size survive saveDesktop and loadDesktop into a
            // new page.
            page.attachDataSet(attached);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DesktopOutputStream out = new DesktopOutputStream(bytes)) {
                page.saveDesktop(out);
            }
            CustomerPage loaded = new CustomerPage();
            try (DesktopInputStream in = new DesktopInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                loaded.loadDesktop(in);
            }
            assertEquals("kept", loaded.getAttachedDataSet().getField("note").getContent());
            assertEquals(page.getSize(), loaded.getSize());
            events.clear();
            // Only the first focus gain fires the page event, with the customer data set as its
            // source.
            page.name.dispatchEvent(new FocusEvent(page.name, FocusEvent.FOCUS_GAINED));
            assertEquals(1, events.size(), "first focus fires the page event");
            assertSame(doc.getDataSet("customer"), events.get(0).getSource());
            page.name.dispatchEvent(new FocusEvent(page.name, FocusEvent.FOCUS_GAINED));
            assertEquals(1, events.size());
            events.clear();
            // The resize event arrives later, hence the sleep before checking on the event thread.
            page.setSize(page.getWidth() + 50, page.getHeight());
        });
        Thread.sleep(300);
        edt(() -> assertEquals(263, events.get(0).getId(), "resize fires the page event"));
    }
}
