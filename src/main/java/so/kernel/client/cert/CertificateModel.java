package so.kernel.client.cert;

import java.util.Date;

/**
 * Read-only view of one certificate for display. The DN getters take an attribute tag such as "CN"
 * and return that attribute's value.
 */
public interface CertificateModel {

    /**
     * Returns subject's Distinguished Name attribute.
     */
    public String getSubjectDN(String tag);

    /**
     * Returns issuer's Distinguished Name attribute.
     */
    public String getIssuerDN(String tag);

    /**
     * Returns certificates 'Valid Before' attribute.
     */
    public Date getNotAfter();

    /**
     * Returns certificates 'Valid After' attribute.
     */
    public Date getNotBefore();

    /**
     * Returns certificates serial number attribute.
     */
    public String getSerialNumber();

    /**
     * Returns certificates SHA1 fingerprint.
     */
    public String getSha1Fingerprint();

    /**
     * Returns certificates MD5 fingerprint.
     */
    public String getMd5Fingerprint();
}
