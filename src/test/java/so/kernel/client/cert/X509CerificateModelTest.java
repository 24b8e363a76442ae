/*
 * Checks X509CerificateModel against a certificate made by the JDK keytool in a temporary
 * directory. Subject and issuer fields, validity dates, serial number and fingerprints are
 * compared with keytool's own -printcert output or with digests computed here. The certificate is
 * self-signed, so the issuer carries the same attributes as the subject.
 */
package so.kernel.client.cert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CerificateModelTest {

    @TempDir
    Path dir;

    /** Runs the JDK's keytool in the temp dir and returns its output. */
    private String keytool(String... args) throws Exception {
        // Two extra slots hold the keytool path and a JVM option forcing English output, so the
        // labels searched for below do not depend on the host locale.
        String[] cmd = new String[args.length + 2];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        cmd[1] = "-J-Duser.language=en";
        System.arraycopy(args, 0, cmd, 2, args.length);
        // Standard error is merged into the output so a failure message shows everything keytool
        // printed, and the output is read to the end before waitFor.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, out);
        return out;
    }

    @Test
    void showsAttributesDatesSerialAndFingerprintsOfACertificate() throws Exception {
        // An EC key pair with a fixed start date and ten days of validity, so both notBefore and
        // notAfter are known exactly.
        keytool("-genkeypair", "-alias", "t", "-keyalg", "EC", "-keystore", "ks.p12", "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret", "-validity", "10", "-startdate", "2020/01/02 03:04:05",
                "-dname", "CN=Jan Kowalski, OU=Unit, O=Org, L=City, ST=State, C=PL");
        keytool("-exportcert", "-alias", "t", "-keystore", "ks.p12", "-storepass", "secret", "-file", "c.der");
        String printed = keytool("-printcert", "-file", "c.der");
        X509Certificate cert;
        try (InputStream in = new FileInputStream(dir.resolve("c.der").toFile())) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        X509CerificateModel model = new X509CerificateModel(cert);
        assertEquals("Jan Kowalski", model.getSubjectDN("CN"));
        assertEquals("State", model.getSubjectDN("ST"));
        assertEquals("Unit", model.getIssuerDN("OU"));
        assertEquals("PL", model.getIssuerDN("C"));
        assertNull(model.getSubjectDN("STREET"));

        // Month index 0 is January; the expected instant is built in the default time zone.
        assertEquals(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime(), model.getNotBefore());
        assertEquals(TimeUnit.DAYS.toMillis(10), model.getNotAfter().getTime() - model.getNotBefore().getTime());

        String serial = model.getSerialNumber();
        assertTrue(serial.matches("[0-9a-f]{2}(:[0-9a-f]{2})*"), serial);
        // Colons are removed and one leading zero is dropped to match keytool's form; for example
        // 0a:1b becomes a1b.
        assertTrue(printed.contains("Serial number: " + serial.replace(":", "").replaceFirst("^0", "")), printed);

        String sha1 = model.getSha1Fingerprint();
        // keytool prints the SHA1 fingerprint in upper case, so the model's value is upper-cased
        // before the search.
        assertTrue(printed.contains("SHA1: " + sha1.toUpperCase()), printed);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(cert.getEncoded());
        // MD5 is computed here over the DER encoding and formatted as lower-case hex pairs joined
        // by colons.
        assertEquals(HexFormat.ofDelimiter(":").formatHex(md5), model.getMd5Fingerprint());
    }
}
