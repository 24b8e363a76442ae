package so.kernel.client.cert;

import java.awt.Color;

/**
 * Extended certificate model interface for providing text color.
 */
public interface ColorCertificateModel extends CertificateModel {
    /*
     * Returns the text color for the Distinguished Name attribute part. The
     * color is provided according to the rules for the Domain Name
     * interpretation.
     */
    public Color getSubjectDNColor(String tag);

    /*
     * Returns the text color for the Distinguished Name attribute part. The
     * color is provided according to the rules for the Domain Name
     * interpretation.
     */
    public Color getIssuerDNColor(String tag);

    /*
     * Returns the text color for the 'Valid Before' attribute.
     */
    public Color getNotAfterColor();

    /*
     * Returns the text color for the 'Valid After' attribute.
     */
    public Color getNotBeforeColor();

    /*
     * Returns the text color for the 'Serial Number' attribute.
     */
    public Color getSerialNumberColor();

    /*
     * Returns the text color for the SHA1 fingerprint attribute.
     */
    public Color getSha1FingerprintColor();

    /*
     * Returns the text color for the MD5 fingerprint attribute.
     */
    public Color getMd5FingerprintColor();
}
