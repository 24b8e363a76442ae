/*
 * KVisualPage example: a page subclass lays out labelled controls bound to the fields of a
 * document's DataSet and is shown in a VisualDocument window. What the user types lands in the
 * DataSet, which is printed when the window closes. With the argument Design the document's
 * "Design" operation is started: drag the controls, right-click for a border; closing the main
 * window ends the operation, which saves the layout into the directory of -Dso.designDir, and the
 * next start without the argument shows it.
 *
 *   mvn -B -q compile && java -cp target/classes examples/KVisualPageExample.java
 *   java -cp target/classes -Dso.designDir=target/designs examples/KVisualPageExample.java Design
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import so.kernel.client.KVisualPage;
import so.kernel.client.VisualDocument;
import so.kernel.core.DataSet;
import so.kernel.core.DefaultReferenceModel;
import so.kernel.core.KDocument;
import so.kernel.core.Operation;
import so.kernel.core.ReferenceObject;
import so.swing.KComboBox;
import so.swing.KPopupBox;
import so.swing.KTextField;

public class KVisualPageExample {

    /** The page: controls in the constructor, labels per locale, bindings in initFacets. */
    public static class CustomerPage extends KVisualPage {

        final KTextField name = new KTextField();
        final KTextField amount = new KTextField();
        final KPopupBox since = new KPopupBox();
        final JCheckBox vip = new JCheckBox();
        final JComboBox<Object> kind = new JComboBox<Object>();
        final KComboBox country = new KComboBox();

        public CustomerPage() {
            add(140, 45, 260, 22, name, "Name");
            add(140, 75, 120, 22, amount, "Amount");
            since.setBounds(140, 105, 140, 22);
            addPageControl(since);
            add(140, 135, 200, 22, vip, "VIP customer");
            add(140, 165, 160, 22, kind, "Kind");
            add(140, 195, 260, 22, country, "Country");
            initVisualControlsI18n();
        }

        void initVisualControls() {
            addTitleStripe(10, 10, 400, 24, "Customer");
            add(10, 45, 120, 22, "Name");
            add(10, 75, 120, 22, "Amount");
            add(10, 105, 120, 22, "Customer since");
            add(10, 165, 120, 22, "Kind");
            add(10, 195, 120, 22, "Country");
        }

        @Override
        public void initFacets() {
            addFacetText(name, de("name"), "40");
            addFacetNumeric(amount, de("amount"), "#,##0.00");
            addFacetDate(since, de("since"), "yyyy-MM-dd");
            addFacetCheck(vip, de("vip"));
            addFacetChoice(kind, de("kind"), new Object[]{"private", "company"});
            addFacetReference(country, de("country"), countries(), "2;code;300;code:80,name:220");
        }

        static DefaultReferenceModel countries() {
            List<DataSet> rows = new ArrayList<DataSet>();
            String[] data = {"PL", "Poland", "DE", "Germany", "FR", "France", "IT", "Italy"};
            for (int i = 0; i < data.length; i += 2) {
                DataSet row = new DataSet();
                row.add("code").tryToSetContent(data[i]);
                row.add("name").tryToSetContent(data[i + 1]);
                rows.add(row);
            }
            return new DefaultReferenceModel(new ReferenceObject(0, rows), null);
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                KDocument document = new KDocument("Customer");
                DataSet customer = document.addDataSet(new DataSet("customer"));
                for (String field : new String[]{"name", "amount", "since", "vip", "kind", "country"}) {
                    customer.add(field);
                }
                customer.getField("name").tryToSetContent("Jan Kowalski");
                if (args.length > 0 && args[0].equals("Design")) {
                    document.startOperation(new Operation(1, "Design", false));
                }

                VisualDocument window = new VisualDocument(document, new CustomerPage());
                JFrame frame = new JFrame("KVisualPage example");
                JDesktopPane desktop = new JDesktopPane();
                frame.setContentPane(desktop);
                desktop.add(window);
                window.setLocation(20, 20);
                window.setVisible(true);
                frame.setSize(520, 360);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Ends a started operation; the end of "Design" saves the layout.
                        if (document.getStartedOperation() != null) {
                            window.endOperation();
                        }
                        System.out.println("DataSet customer: " + customer);
                    }
                });
                // Closing the document window ends the program too.
                window.addInternalFrameListener(new InternalFrameAdapter() {

                    @Override
                    public void internalFrameClosed(InternalFrameEvent e) {
                        System.out.println("DataSet customer: " + customer);
                        System.exit(0);
                    }
                });
                frame.setVisible(true);
            }
        });
    }
}
