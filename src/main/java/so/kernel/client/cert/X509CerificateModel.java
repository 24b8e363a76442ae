/*
 * Exposes an X509Certificate through CertificateModel. Subject and issuer names are parsed once
 * into DName objects at construction, tag lookups read from them, and the dates come straight from
 * the certificate. The serial number and the SHA1 and MD5 fingerprints are rendered as
 * colon-separated hex, with the fingerprints hashed over the whole DER encoding. A missing digest
 * algorithm or an encoding failure is logged and yields an empty string.
 */
package so.kernel.client.cert;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class X509CerificateModel implements CertificateModel {

    private final X509Certificate cert;
    private final DName subject;
    private final DName issuer;

    public X509CerificateModel(X509Certificate cert) {
        this.cert = cert;
        // Parsing happens here, so a name that DName rejects makes the constructor throw
        // IllegalArgumentException.
        this.subject = new DName(cert.getSubjectX500Principal());
        this.issuer = new DName(cert.getIssuerDN());
    }

    public String getSubjectDN(String tag) {
        return subject.get(tag);
    }

    public String getIssuerDN(String tag) {
        return issuer.get(tag);
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    /**
     * Groups hex digits in pairs from the right and pads an odd count with a leading zero.
     * Example: 0x1a2b3 gives 1a2b3; colons go in at 3 and then 1, giving 1:a2:b3, and i ends at
     * -1, so a 0 is prefixed to give 01:a2:b3. An even count such as 1a2b stops at i = 0 and gives
     * 1a:2b.
     */
    public String getSerialNumber() {
        BigInteger serialNumber = cert.getSerialNumber();
        String s = serialNumber.toString(16);
        StringBuilder sb = new StringBuilder(s);
        int i;
        for (i = sb.length() - 2; i > 0; i -= 2) {
            sb.insert(i, ':');
        }
        if (i < 0) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public String getSha1Fingerprint() {
        try {
            return getCertFingerPrint("SHA1");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(X509CerificateModel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateEncodingException ex) {
            Logger.getLogger(X509CerificateModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    public String getMd5Fingerprint() {
        try {
            return getCertFingerPrint("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(X509CerificateModel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateEncodingException ex) {
            Logger.getLogger(X509CerificateModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Masking with 0xff maps negative bytes to 0 to 255, and values below 16 get a leading zero.
     * So byte -1 gives ff and 5 gives 05, and an empty array gives an empty string.
     */
    private String toHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            int b = buf[i] & 0xff;
            if (i != 0) {
                sb.append(':');
            }
            if (b < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }

        return sb.toString();
    }

    private String getCertFingerPrint(String mdAlg) throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] encCertInfo = cert.getEncoded();
        MessageDigest md = MessageDigest.getInstance(mdAlg);
        byte[] digest = md.digest(encCertInfo);
        return toHexString(digest);
    }
}
