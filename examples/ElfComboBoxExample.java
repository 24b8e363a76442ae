/*
 * Puts the CITIES names into a one-column table model and gives it to the first ElfComboBox
 * through a HiddenComboBoxSorter on column 0. It gives the same array to the second box as a plain
 * DefaultComboBoxModel with text history on. It then shows both boxes beside their labels in a
 * frame that ends the program on close. All Swing work runs on the event dispatch thread through
 * invokeLater.
 */
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import so.kernel.client.elf.ElfComboBox;
import so.swing.model.HiddenComboBoxSorter;

/**
 * Start of the ElfComboBox library: two autocompleting combo boxes, one over a sorted list of
 * cities (searched by halving), one over an unsorted list (searched in order) that keeps typed
 * text that matches no city (text history).
 */
public class ElfComboBoxExample {

    /**
     * The array is unsorted and holds names with shared beginnings (Paris and Parma, Berlin and
     * Bern, Budapest and Brussels), so typing shows how each box narrows between close matches.
     */
    private static final String[] CITIES = {"Paris", "Amsterdam", "Berlin", "Rome", "Madrid", "Lisbon",
        "Vienna", "Prague", "Warsaw", "Budapest", "Brussels", "Copenhagen", "Stockholm", "Oslo", "Helsinki",
        "Dublin", "Athens", "Parma", "Barcelona", "Bern", "Zurich"};

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DefaultTableModel table = new DefaultTableModel(new Object[] {"City"}, 0);
                for (String city : CITIES) {
                    table.addRow(new Object[] {city});
                }
                ElfComboBox sorted = ElfComboBox.createElfComboBox();
                // Column 0 is the table's only column, the one the sorter works on.
                sorted.setModel(new HiddenComboBoxSorter(0, table));
                sorted.setVisible(true);

                DefaultComboBoxModel<String> list = new DefaultComboBoxModel<>(CITIES);
                // A DefaultComboBoxModel built from a non-empty array selects its first element,
                // so this clears it and the box starts empty instead of showing Paris.
                list.setSelectedItem(null);
                ElfComboBox unsorted = ElfComboBox.createElfComboBox();
                unsorted.setModel(list);
                unsorted.setTextHistory(true);
                unsorted.setVisible(true);

                // Two rows and two columns with 8-pixel gaps: labels fill the left column and
                // boxes the right, in the order they are added.
                JPanel panel = new JPanel(new GridLayout(2, 2, 8, 8));
                panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                panel.add(new JLabel("Sorted:"));
                panel.add(sorted);
                panel.add(new JLabel("Unsorted, text history:"));
                panel.add(unsorted);

                JFrame frame = new JFrame("ElfComboBox");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(panel);
                frame.setSize(420, 120);
                frame.setLocation(40, 40);
                frame.setVisible(true);
            }
        });
    }
}
