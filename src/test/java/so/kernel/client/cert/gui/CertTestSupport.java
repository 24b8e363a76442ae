/*
 * Builds keystores and certificates for the GUI tests by running the JDK keytool in a given
 * directory, and drives Swing windows from the test thread. ca writes a CA key pair and its PEM
 * certificate; keyPair can then have a new key signed by that CA, so ca must run first in the same
 * directory whenever caStore is given. The dialog helpers poll Window.getWindows, locate
 * components with find by class and button text, and pass clicks and answers to the event thread
 * so that a modal dialog opened by a click cannot block the test thread.
 */
package so.kernel.client.cert.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import so.kernel.core.notary.CAUtil;

/** Test helper: keys and certificates made with the JDK keytool, and driving of Swing dialogs. */
public final class CertTestSupport {

    /**
     * Static helpers only; no instances.
     */
    private CertTestSupport() {
    }

    /** Runs keytool in dir with the given arguments; fails on a non-zero exit. */
    public static void keytool(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // No language option is passed here, so only the exit code is checked and keytool's output
        // is just the failure message.
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // The output is drained before waitFor and is used as the assertion message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** Key pair "alias" in the store, signed by alias "ca" of ca.p12 unless caStore is null. */
    public static void keyPair(File dir, String store, String type, String storePass, String keyPass, String alias,
            String dname, String caStore, String... validity) throws Exception {
        keytool(dir, "-genkeypair", "-keystore", store, "-storetype", type, "-storepass", storePass, "-keypass", keyPass,
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname);
        // With a CA: make a signing request, have the CA sign it with the extra validity options,
        // import the CA certificate from ca.pem first so the signed reply can be chained to it,
        // then store the reply under the alias.
        if (caStore != null) {
            keytool(dir, "-certreq", "-keystore", store, "-storepass", storePass, "-keypass", keyPass, "-alias", alias,
                    "-file", alias + ".csr");
            // The CA store password and alias "ca" must match what ca() wrote; validity holds raw
            // keytool options such as -validity and a day count.
            List<String> a = new ArrayList<String>(List.of("-gencert", "-keystore", caStore, "-storepass", "changeit",
                    "-alias", "ca", "-infile", alias + ".csr", "-outfile", alias + ".cer"));
            a.addAll(List.of(validity));
            keytool(dir, a.toArray(new String[0]));
            keytool(dir, "-importcert", "-keystore", store, "-storepass", storePass, "-alias", "ca", "-file", "ca.pem",
                    "-noprompt");
            keytool(dir, "-importcert", "-keystore", store, "-storepass", storePass, "-keypass", keyPass, "-alias",
                    alias, "-file", alias + ".cer");
        } else {
            // Without a CA the self-signed certificate is exported to alias.cer, so callers find a
            // certificate under the same file name in both cases.
            keytool(dir, "-exportcert", "-keystore", store, "-storepass", storePass, "-alias", alias, "-file",
                    alias + ".cer");
        }
    }

    /** A CA key pair in ca.p12 (password changeit) and its certificate in ca.pem. */
    public static void ca(File dir) throws Exception {
        // bc:c sets the basic constraints extension that marks the certificate as a CA.
        keytool(dir, "-genkeypair", "-keystore", "ca.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-alias",
                "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Root CA, O=Example, C=PL", "-ext",
                "bc:c", "-validity", "3650");
        keytool(dir, "-exportcert", "-rfc", "-keystore", "ca.p12", "-storepass", "changeit", "-alias", "ca", "-file",
                "ca.pem");
    }

    public static X509Certificate cert(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // Only the first certificate that CAUtil.loadCertificates returns is used.
            return (X509Certificate) CAUtil.loadCertificates(in)[0];
        }
    }

    /** Runs r on the event thread and waits for it. */
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks the showing button with this text later on the event thread (it may open a modal dialog). */
    public static void click(String text) throws Exception {
        // A one-element array lets the event-thread lambda hand the found button back.
        AbstractButton[] b = new AbstractButton[1];
        // Polls up to 100 times, 50 ms apart (about five seconds), for a showing button with this
        // text in any showing window.
        for (int i = 0; i < 100 && b[0] == null; i++) {
            edt(() -> {
                for (Window w : Window.getWindows()) {
                    AbstractButton x = w.isShowing() ? find(w, AbstractButton.class, text) : null;
                    if (x != null && x.isShowing()) {
                        b[0] = x;
                    }
                }
            });
            Thread.sleep(50);
        }
        assertNotNull(b[0], "button " + text);
        // invokeLater instead of invokeAndWait: doClick may open a modal dialog, and invokeAndWait
        // would then not return until that dialog closed.
        SwingUtilities.invokeLater(b[0]::doClick);
        // This empty task returns once the queue reaches it, which also happens while a modal
        // dialog opened by the click is pumping events.
        edt(() -> { });
    }

    /** Waits for a showing option pane. */
    public static JOptionPane pane() throws Exception {
        // Up to 200 tries 50 ms apart (about ten seconds); only showing JDialogs are searched.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
                if (p != null) {
                    return p;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no option pane");
    }

    /** Answers the next option pane with value (and the password, if given); returns its message text. */
    public static String answer(Object value, String password) throws Exception {
        JOptionPane p = pane();
        StringBuilder text = new StringBuilder();
        Object m = p.getMessage();
        // A message may be a single object or an array; only its String parts are collected, so
        // components such as a password field add no text.
        for (Object o : m instanceof Object[] ? (Object[]) m : new Object[] {m}) {
            text.append(o instanceof String ? o : "");
        }
        edt(() -> {
            if (password != null) {
                // When a password is given, the pane must contain a JPasswordField.
                find(p, JPasswordField.class, null).setText(password);
            }
            // Setting the value closes the pane as if the matching button had been pressed.
            p.setValue(value);
        });
        // Waits up to about two seconds for the pane to disappear, then lets pending events run.
        for (int i = 0; i < 100 && p.isShowing(); i++) {
            Thread.sleep(20);
        }
        edt(() -> { });
        return text.toString();
    }

    /**
     * Depth-first search in component order that returns the first instance of k; when text is
     * non-null, the first instance of k is cast to AbstractButton and its text is compared.
     */
    public static <T> T find(Container c, Class<T> k, String text) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) {
                return k.cast(x);
            }
            if (x instanceof Container) {
                T r = find((Container) x, k, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
