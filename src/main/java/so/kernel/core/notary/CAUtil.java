package so.kernel.core.notary;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Certificate helpers: reading certificate files and keystores, converting chains, writing a chain
 * as PKCS#7.
 */
public class CAUtil {

    protected CAUtil() {
    }

    public static CertPath toCertPath(X509Certificate[] chain) throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
    }

    /** Null gives null; every element must be an X509Certificate. */
    public static X509Certificate[] toX509CertArray(Certificate[] chain) {
        if (chain == null) {
            return null;
        }
        X509Certificate[] rval = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            rval[i] = (X509Certificate) chain[i];
        }
        return rval;
    }

    /** Writes the chain, in its order, as a DER encoded PKCS#7 (certificates only). */
    public static void exportCP2PKCS7(X509Certificate[] chain, File file) throws IOException {
        byte[] data;
        try {
            data = toCertPath(chain).getEncoded("PKCS7");
        } catch (CertificateException e) {
            throw new IOException(e.getMessage(), e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Reads all certificates of the stream: DER or PEM encoded X.509, or a PKCS#7 bundle (DER or
     * PEM). Anything else throws CertificateException. Certificates that form one chain are
     * returned in chain order, end certificate first (PKCS#7 keeps them as an unordered set).
     */
    public static Certificate[] loadCertificates(InputStream in) throws CertificateException, IOException {
        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        Certificate[] rval = certs.toArray(new Certificate[certs.size()]);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        List<Certificate> rest = new ArrayList<Certificate>(certs);
        X509Certificate cur = null;
        for (Certificate c : rest) {
            if (c instanceof X509Certificate && issuerOf(c, rest) == null) {
                cur = (X509Certificate) c; // issues none of the others: the end certificate
            }
        }
        while (cur != null) {
            chain.add(cur);
            rest.remove(cur);
            cur = cur.getIssuerX500Principal().equals(cur.getSubjectX500Principal()) ? null : subjectOf(cur, rest);
        }
        return rest.isEmpty() ? chain.toArray(new Certificate[chain.size()]) : rval;
    }

    /** A certificate of certs issued by ca, or null. */
    private static X509Certificate issuerOf(Certificate ca, List<Certificate> certs) {
        for (Certificate c : certs) {
            if (c != ca && c instanceof X509Certificate && ((X509Certificate) c).getIssuerX500Principal()
                    .equals(((X509Certificate) ca).getSubjectX500Principal())) {
                return (X509Certificate) c;
            }
        }
        return null;
    }

    /** The certificate of certs that issued cert, or null. */
    private static X509Certificate subjectOf(X509Certificate cert, List<Certificate> certs) {
        for (Certificate c : certs) {
            if (c instanceof X509Certificate
                    && ((X509Certificate) c).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                return (X509Certificate) c;
            }
        }
        return null;
    }

    /**
     * Opens the file as a JKS, JCEKS or PKCS12 keystore (told apart by its first bytes). Without a
     * password the store is loaded without its integrity check, which tells the type. Null when
     * the file is no keystore or the password is wrong.
     */
    public static KeyStore tryToLoadKeyStore(File file, char[] password) {
        int magic;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            magic = in.readInt();
        } catch (IOException e) {
            return null;
        }
        String type = magic == 0xFEEDFEED ? "JKS" : magic == 0xCECECECE ? "JCEKS" : "PKCS12";
        return tryToLoadKeyStore(type, file, password);
    }

    public static KeyStore tryToLoadKeyStore(String type, File file, char[] password) {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(type);
            ks.load(in, password);
            return ks;
        } catch (Exception e) {
            return null;
        }
    }
}
