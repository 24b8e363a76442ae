/*
 * Shows a titled, scrollable, single-selection list with one line per certificate chain, built
 * from the CN of the first certificate in each chain. setListData rebuilds the DefaultListModel
 * from scratch each time. With no chains it shows one italic placeholder message instead, which
 * counts towards getCertsCount and appears in the list like any entry. The remaining methods pass
 * selection state and listeners through to the inner JList.
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import so.kernel.client.cert.DName;
import so.swing.KPanel;

public class CertificatesListPanel extends KPanel {

    private static final long serialVersionUID = -2296920997897012927L;

    private JList certsList;

    private JScrollPane scroollPane;

    private Font defaultFont;

    /**
     * Konstruktor panelu listy certyfikatów.
     */
    public CertificatesListPanel() {
        initGUI();
    }

    /**
     * Metoda inicjalizuje komponenty graficzne.
     */
    public void initGUI() {

        setOpaque(false);
        setLayout(new BorderLayout(5, 2));

        /* CERTIFICATES LIST */
        KPanel labelPanel = new KPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        labelPanel.add(Box.createVerticalStrut(8));
        JLabel label = new JLabel(CertificateWizard.lng("Available certificates:"));
        labelPanel.add(label);
        add(labelPanel, BorderLayout.NORTH);
        certsList = new JList();
        certsList.setModel(new DefaultListModel());
        // The list's own font is stored before any italic is applied, so setListData can restore
        // it later.
        defaultFont = certsList.getFont();
        certsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list starts with the placeholder entry until real chains are supplied.
        setListData(null);

        /* Scrolling */
        scroollPane = new JScrollPane(certsList);
        scroollPane.setOpaque(false);
        add(scroollPane, BorderLayout.CENTER);
    }

    public void setListPreferredSize(Dimension dimension) {
        scroollPane.setPreferredSize(dimension);
    }

    /**
     * Metoda zamieniajaca tablica certyfikatow na tablica Stringow.
     */
    public String[] initCertsListData(Certificate[][] certificatesArray) {

        // Gives one string per chain, at the same index as the chain, so list positions map back
        // to certificatesArray; only element [i][0] of each chain is read, cast to
        // X509Certificate, and its subject CN is taken through DName.
        String[] result = new String[certificatesArray.length];
        /* sprawdzanie tablicy certyfikatow */
        for (int i = 0; i < certificatesArray.length; i++) {
            X509Certificate cert = (X509Certificate) (certificatesArray[i][0]);
            DName dName = new DName(cert.getSubjectX500Principal());
            result[i] = dName.get("CN");
        }
        return result;
    }

    /**
     * Metoda zwracajaca model DefaultListModel z listy wybierajcej certyfikaty.
     */
    public DefaultListModel getModel() {
        return (DefaultListModel) certsList.getModel();
    }

    /**
     * Metoda obslugujaca zmiane stanu listy wybierajacej certyfikaty.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        certsList.addListSelectionListener(listener);
    }

    /**
     * Metoda ustawiajaca dane certyfikatowe.
     */
    public void setListData(Certificate[][] certificatesArray) {

        /* TABLICA CERTYFIKATów */
        DefaultListModel model = getModel();
        // Cleared first so that repeated calls replace the entries instead of adding to them.
        model.clear();
        // A null or empty array both produce the single italic placeholder.
        if (certificatesArray == null || certificatesArray.length <= 0) {
            model.add(0, CertificateWizard.lng("There are no defined certificates"));
            certsList.setFont(defaultFont.deriveFont(Font.ITALIC));
        }
        else {
            /* zamiana na tablice Stringow */
            String[] certificates = initCertsListData(certificatesArray);
            /* dodanie do modelu */
            for (int i = 0; i < certificates.length; i++) {
                model.add(i, certificates[i]);
            }
            // Restores the normal font in case the placeholder had set italic earlier.
            certsList.setFont(defaultFont);
        }
    }

    public void clearSelection() {
        certsList.clearSelection();
    }

    /**
     * Metody pomocnicze
     */
    public int getCertsCount() {
        // Counts model entries, so with no certificates it returns 1 because of the placeholder.
        return certsList.getModel().getSize();
    }

    public void setSelectionMode(int selectionMode) {
        certsList.setSelectionMode(selectionMode);
    }

    public int getSelectedIndex() {
        // Returns -1 when nothing is selected.
        return certsList.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        certsList.setSelectedIndex(index);
    }

    public Object getSelectedItem() {
        return certsList.getSelectedValue();
    }

}
