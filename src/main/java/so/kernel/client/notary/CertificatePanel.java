/*
 * Shows one X509 certificate in two tabs: a general summary and a chain view of that single
 * certificate. The package-private getters format the certificate's names, serial, dates, key and
 * signature as display strings. The general tab reads these getters while it is being built. Names
 * are split into positional comma-separated items, and hex values are grouped by processString.
 */
package so.kernel.client.notary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import so.i18n.IntlObj;
import so.kernel.client.cert.CertificateChainPanel;
import so.util.StringUtil;

public class CertificatePanel extends JPanel {

    private static final long serialVersionUID = 6975946430927992714L;

    private final X509Certificate cert;

    protected final JTabbedPane tabbedPane;

    public CertificatePanel(X509Certificate cert) {
        super();
        setAlignmentX(0.5f);
        // The certificate must be assigned before the General tab is created, because that tab's
        // constructor reads it through the getters.
        this.cert = cert;

        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createLoweredBevelBorder());

        this.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

        this.tabbedPane.addTab(lng("General"), new CertificatePanelGeneral(this));
        this.tabbedPane.setSelectedIndex(0);

        // The Details tab gets a one-element chain holding only this certificate.
        CertificateChainPanel certPanel = new CertificateChainPanel(new X509Certificate[]{cert});
        certPanel.setPreferredSize(new Dimension(400, 450));

        this.tabbedPane.addTab(lng("Details"), certPanel);

        this.add(this.tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Items are taken by position in the subject name string as returned, so which attribute sits
     * at each index follows the certificate's own name order.
     */
    String getIssuedTo(int iIndex) {
        Principal p = this.cert.getSubjectDN();
        String str = p.getName();

        // An empty subject name gives "" for every index.
        if (StringUtil.isEmptyString(str)) {
            return "";
        }
        return getItemAt(str, iIndex);
    }

    String getIssuedBy(int iIndex) {
        Principal p = this.cert.getIssuerDN();
        String str = p.getName();

        if (StringUtil.isEmptyString(str)) {
            return "";
        }
        return getItemAt(str, iIndex);
    }

    String getSerialNumber() {
        BigInteger serial = this.cert.getSerialNumber();
        // Lowercase hex without leading zeros; processString uppercases it.
        String sSerialHex = serial.toString(16);

        return processString(sSerialHex);
    }

    /**
     * Splits the string into blocks of four characters, each followed by a space, and uppercases
     * the result. Example: "1a2b3c" becomes "1A2B 3C ", with a trailing space.
     */
    String processString(String str) {
        StringBuilder sRes = new StringBuilder();

        int iLenght = str.length();
        for (int i = 0; i < iLenght; i = i + 4) {
            int iEnd = (i + 4 < iLenght) ? i + 4 : iLenght;
            sRes.append(str.substring(i, iEnd)).append(' ');
        }

        return sRes.toString().toUpperCase(Locale.US);
    }

    /**
     * @return A Date valid from .
     */
    Date getValidFrom() {
        return this.cert.getNotBefore();
    }

    /**
     * @return A Date valid to .
     */
    Date getValidTo() {
        return this.cert.getNotAfter();
    }

    /**
     * Returns the value of the comma separated "key=value" item at the given
     * index, or an empty string if there is none.
     */
    private String getItemAt(String sSource, int iIndex) {
        // Example: "CN=Foo, O=Bar" with index 1 gives "Bar", because the text of the item is split
        // on '='. An item without '=', or an index past the last item, gives "". Only the text
        // between the first and second '=' is returned.
        String[] itms = sSource.split(",");

        try {
            return itms[iIndex].split("=")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }

    String getVersion() {
        // For example, "V3".
        return "V" + this.cert.getVersion();
    }

    String getSignatureAlgorithm() {
        return this.cert.getSigAlgName();
    }

    String getIssuer() {
        // Joins items 0 to 3 with ", ". Missing items show as empty text between the separators.
        return this.getIssuedBy(0) + ", " + this.getIssuedBy(1) + ", " + this.getIssuedBy(2) + ", " + this.getIssuedBy(3);
    }

    String getIssuerLong() {
        // The CN, OU, O and C labels are fixed to items 0 to 3 whatever the actual attributes are.
        return "CN = " + this.getIssuedBy(0) + "\n" + "OU = " + this.getIssuedBy(1) + "\n" + "O = " + this.getIssuedBy(2) + "\n" + "C = " + this.getIssuedBy(3);
    }

    String getSubject() {
        return this.getIssuedTo(0) + ", " + this.getIssuedTo(1) + ", " + this.getIssuedTo(2) + ", " + this.getIssuedTo(3);
    }

    String getSubjectLong() {
        return "CN = " + this.getIssuedTo(0) + "\n" + "OU = " + this.getIssuedTo(1) + "\n" + "O = " + this.getIssuedTo(2) + "\n" + "C = " + this.getIssuedTo(3);
    }

    String getPublicKeyAlgorithm() {
        PublicKey key = this.cert.getPublicKey();
        return key.getAlgorithm();
    }

    String getPublicKey() {
        PublicKey key = this.cert.getPublicKey();
        byte[] array = key.getEncoded();
        // The encoded key is read as a signed two's-complement number. Leading zero bytes are
        // dropped, and a first byte with its high bit set gives a '-' prefix.
        BigInteger bigKey = new BigInteger(array);
        return processString(bigKey.toString(16));
    }

    /**
     * The signature bytes as unsigned hex, two digits a byte, leading zero bytes included.
     */
    String getSignature() {
        byte[] array = this.cert.getSignature();
        BigInteger bigKey = new BigInteger(1, array);
        // Example: bytes 00 0A FF give width 6, then "000aff", then "000A FF ". Padding keeps the
        // leading zero byte.
        return processString(String.format("%0" + (array.length * 2) + "x", bigKey));
    }

    /**
     * Gets localized message by key. The message located in Notary resource
     * bundle.
     *
     * @param msg message key
     * @return message
     */
    private static String lng(String msg) {
        return IntlObj.createMessage("Notary", msg);
    }

}
