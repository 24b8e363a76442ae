/*
 * Lays out a certificate's attributes in a two-column GridBagLayout that setModel rebuilds from
 * scratch. Bold section titles span both columns, each followed by name and value rows for the
 * subject and issuer CN, O and OU, the serial number, the validity dates and both fingerprints.
 * When the model is a ColorCertificateModel, each value label takes the colour it gives; otherwise
 * labels keep default colours. The constructor calls setModel(null), so a new panel shows nothing
 * but the bottom filler.
 */
package so.kernel.client.cert;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The General tab: whom the certificate was issued to and by, its validity, serial number and
 * fingerprints, read from a CertificateModel (with its colours when it is a ColorCertificateModel).
 */
public class GeneralPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Parallel to DN_NAMES: index i pairs a name attribute tag with its row label.
     */
    private static final String[] DN_TAGS = {"CN", "O", "OU"};
    private static final String[] DN_NAMES = {"Common Name (CN)", "Organization (O)", "Organizational Unit (OU)"};

    public GeneralPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        setModel(null);
    }

    /** Shows the model's attributes; null shows an empty panel. */
    public void setModel(CertificateModel model) {
        // Clearing first keeps repeated calls from stacking new rows under the old ones.
        removeAll();
        if (model != null) {
            ColorCertificateModel colors = model instanceof ColorCertificateModel ? (ColorCertificateModel) model : null;
            title("Issued to");
            for (int i = 0; i < DN_TAGS.length; i++) {
                row(DN_NAMES[i], model.getSubjectDN(DN_TAGS[i]), colors != null ? colors.getSubjectDNColor(DN_TAGS[i]) : null);
            }
            row("Serial Number", model.getSerialNumber(), colors != null ? colors.getSerialNumberColor() : null);
            title("Issued by");
            for (int i = 0; i < DN_TAGS.length; i++) {
                row(DN_NAMES[i], model.getIssuerDN(DN_TAGS[i]), colors != null ? colors.getIssuerDNColor(DN_TAGS[i]) : null);
            }
            title("Validity");
            row("Issued on", date(model.getNotBefore()), colors != null ? colors.getNotBeforeColor() : null);
            row("Expires on", date(model.getNotAfter()), colors != null ? colors.getNotAfterColor() : null);
            title("Fingerprints");
            row("SHA1 Fingerprint", model.getSha1Fingerprint(), colors != null ? colors.getSha1FingerprintColor() : null);
            row("MD5 Fingerprint", model.getMd5Fingerprint(), colors != null ? colors.getMd5FingerprintColor() : null);
        }
        // An empty label with all the vertical weight takes the leftover height, so the rows stay
        // packed at the top.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 0;
        filler.gridwidth = 2;
        filler.weighty = 1.0;
        add(new JLabel(), filler);
        revalidate();
        repaint();
    }

    /**
     * A null date shows as an empty value; other dates use the default locale's long date format.
     */
    private static String date(Date date) {
        return date != null ? DateFormat.getDateInstance(DateFormat.LONG).format(date) : "";
    }

    private void title(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        // The 10-pixel top inset sets each section apart from the rows above it.
        c.insets = new Insets(10, 0, 3, 0);
        add(label, c);
    }

    private void row(String name, String value, Color color) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 10, 1, 10);
        add(new JLabel(name), c);
        JLabel valueLabel = new JLabel(value != null ? value : "");
        if (color != null) {
            valueLabel.setForeground(color);
        }
        // The same constraints are reused for the value label, so it keeps the west anchor;
        // weightx 1 gives the value column all extra width.
        c.gridx = 1;
        c.weightx = 1.0;
        c.insets = new Insets(1, 0, 1, 0);
        add(valueLabel, c);
    }
}
