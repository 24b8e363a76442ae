/*
 * Drives DesktopMain's Certificates menu against an AppServerStandIn whose data gains certificate
 * entries built in a temporary directory by CertTestSupport: a CA, signed key pairs, an expired
 * one and two self-signed roots. Setup logs in as alice once and builds the menu on the event
 * dispatch thread. Both tests open their windows through the menu items, by index. The helpers
 * then poll Window.getWindows until the expected window shows, because each action is queued with
 * invokeLater and runs apart from the test thread. The wizard's "lastselectedfile" preference is
 * saved first and restored afterwards, because the manage test overwrites it.
 */
package so.kernel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static so.kernel.client.cert.gui.CertTestSupport.answer;
import static so.kernel.client.cert.gui.CertTestSupport.cert;
import static so.kernel.client.cert.gui.CertTestSupport.click;
import static so.kernel.client.cert.gui.CertTestSupport.edt;
import static so.kernel.client.cert.gui.CertTestSupport.find;
import static so.kernel.client.cert.gui.CertTestSupport.keyPair;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import so.kernel.client.cert.CertificateChainPanel;
import so.kernel.client.cert.gui.CertTestSupport;
import so.kernel.client.cert.gui.CertificateWizard;
import so.kernel.client.cert.gui.ManageCertificatesDialog;
import so.kernel.client.notary.CertificatesPanel;
import so.kernel.core.UserId;
import so.kernel.core.notary.CAUtil;
import so.stub.AppServerStandIn;

/** DesktopMain's Certificates menu against the stand-in server. */
class CertificatesMenuTest {

    /**
     * Temporary directory holding every generated key store, certificate and the server data file.
     */
    static File dir;
    static AppServerStandIn server;
    static JMenu menu;
    /**
     * The wizard's user preference node, which lives outside the temporary directory and must be
     * put back as it was.
     */
    static final Preferences PREFS = Preferences.userNodeForPackage(CertificateWizard.class);
    static String savedFile;

    @BeforeAll
    static void serverWithCertificates() throws Exception {
        // Remembered, possibly null, so stop() can either restore the value or remove the key.
        savedFile = PREFS.get("lastselectedfile", null);
        dir = Files.createTempDirectory("certmenu").toFile();
        CertTestSupport.ca(dir);
        // Each key pair is issued by ca.p12, the last argument, except self.p12 and other.p12,
        // which pass null there.
        keyPair(dir, "alice.p12", "PKCS12", "changeit", "changeit", "alice", "CN=Alice Archer, O=Example", "ca.p12");
        keyPair(dir, "imp.p12", "PKCS12", "changeit", "changeit", "imp", "CN=Imported One, O=Example", "ca.p12");
        // Starts ten days back and is valid for two, so it is already expired when the wizard
        // checks it and the import is refused.
        keyPair(dir, "exp.p12", "PKCS12", "changeit", "changeit", "exp", "CN=Expired, O=Example", "ca.p12",
                "-startdate", "-10d", "-validity", "2");
        keyPair(dir, "self.p12", "PKCS12", "changeit", "changeit", "self", "CN=Self Signed", null);
        // The organisation holds escaped angle brackets; the trusted-certificates test expects
        // them shown quoted and HTML-escaped, as plain text.
        keyPair(dir, "other.p12", "PKCS12", "changeit", "changeit", "other", "CN=Other Root, OU=Unit, O=Org \\<Lab\\>, C=CZ", null);
        File data = new File(dir, "data.properties");
        // Appended entries give alice one chain (alice.cer up to ca.pem) and two trusted roots
        // (ca.pem and other.cer). The file is written as ISO-8859-1, the Properties default
        // encoding.
        Files.write(data.toPath(), (new String(Files.readAllBytes(AppServerStandIn.defaultDataFile().toPath()))
                + "\ncert.user.alice=alice.cer,ca.pem\ncert.trusted=ca.pem,other.cer\n").getBytes("ISO-8859-1"));
        // Cache inside the temporary directory, so a reopened dialog finds the imported chain here
        // and not in a real user cache.
        System.setProperty("so.cache.dir", new File(dir, "cache").getPath());
        server = new AppServerStandIn(data);
        server.start(0);
        ConnectionToServerImpl c = new ConnectionToServerImpl(server.url());
        // The menu actions reach the server through this static connection, so it must be set
        // before the menu is used.
        DesktopMain.connection = c;
        assertTrue(c.connect());
        assertTrue(c.login(new UserId("alice", "alice1"), DesktopMain.EXPIRE_OBSERVER));
        edt(() -> menu = new DesktopMain().createCertificatesMenu());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the server first, then restores the preference, and flushes so the change reaches
        // the backing store.
        server.stop();
        if (savedFile != null) {
            PREFS.put("lastselectedfile", savedFile);
        } else {
            PREFS.remove("lastselectedfile");
        }
        PREFS.flush();
    }

    /**
     * Returns the first showing window of the class, checking up to 200 times 50 ms apart (about
     * 10 s), and otherwise fails with the class's simple name.
     */
    static <T extends Window> T window(Class<T> k) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (k.isInstance(w) && w.isShowing()) {
                    return k.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + k.getSimpleName());
    }

    static ManageCertificatesDialog manage() throws Exception {
        // Queued instead of clicked directly, so the test thread stays free to find the dialog
        // while the action runs on the EDT.
        javax.swing.SwingUtilities.invokeLater(() -> menu.getItem(0).doClick());
        return window(ManageCertificatesDialog.class);
    }

    static int rows(ManageCertificatesDialog d) throws Exception {
        // One-element array carries the count out of the lambda; the list is read on the EDT.
        int[] n = new int[1];
        edt(() -> n[0] = d.getCertificates().size());
        return n[0];
    }

    static void select(ManageCertificatesDialog d, int i) throws Exception {
        // The dialog's first JList is the chain list; null is passed as find's third argument.
        edt(() -> find(d, JList.class, null).setSelectedIndex(i));
        // An empty EDT task after the selection, so events that the selection queued have run
        // before the test reads the preview.
        edt(() -> { });
    }

    /** Waits until a label of the preview shows text (validation runs in a modal progress dialog). */
    static boolean shows(ManageCertificatesDialog d, String text) throws Exception {
        // Rebuilds the label text about every 50 ms for up to 100 rounds (about 5 s) and stops
        // early once the text appears.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100 && sb.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            sb.setLength(0);
            edt(() -> collect(d, sb));
        }
        return sb.indexOf(text) >= 0;
    }

    /** Imports file through the wizard; returns the refusal message, or null when it was added. */
    static String importFile(ManageCertificatesDialog d, String file) throws Exception {
        // The row count before the import; a growing count means the chain was added.
        int before = rows(d);
        click("Import");
        CertificateWizard w = window(CertificateWizard.class);
        edt(() -> find(w, JTextField.class, null).setText(new File(dir, file).getPath()));
        click("Continue");
        click("Finish");
        // Polls up to 100 times, 50 ms apart. If any showing window holds a JOptionPane, it is
        // answered with option 0 and its message is returned. Otherwise null is returned, both
        // when the rows grew and when the wait ran out.
        for (int i = 0; i < 100 && rows(d) == before; i++) {
            for (Window x : Window.getWindows()) {
                if (x.isShowing() && find(x, JOptionPane.class, null) != null) {
                    return answer(0, null);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void manageCertificates() throws Exception {
        // Preset to self.cer, so the check after the imports shows the preference was replaced by
        // the last typed path.
        PREFS.put("lastselectedfile", new File(dir, "self.cer").getAbsolutePath());
        ManageCertificatesDialog d = manage();
        assertEquals(1, rows(d)); // the server's chain
        select(d, 0);
        assertTrue(shows(d, "The certificate is trusted."));
        // Neither Remove nor OK is enabled while only the server's chain is listed and nothing has
        // changed.
        edt(() -> assertFalse(find(d, javax.swing.JButton.class, "Remove").isEnabled()));
        edt(() -> assertFalse(find(d, javax.swing.JButton.class, "OK").isEnabled()));

        // The self-signed and the expired certificate are each refused with their own message,
        // leaving the row count at one.
        assertTrue(importFile(d, "self.cer").startsWith("This certificate is not trusted."));
        assertTrue(importFile(d, "exp.cer").startsWith("The certificate is expired."));
        assertEquals(null, importFile(d, "imp.cer"));
        assertEquals(2, rows(d));
        assertEquals(new File(dir, "imp.cer").getPath(), PREFS.get("lastselectedfile", null)); // the typed file
        // Row 1 is the imported chain; index 1 must be the CA read from ca.pem, so the dialog
        // added the issuer to the leaf up to the trusted root.
        X509Certificate[] added = (X509Certificate[]) d.getCertificates().get(1);
        assertEquals(cert(new File(dir, "ca.pem")), added[1]); // the chain is completed up to the trusted root

        // export as PKCS#7, overwriting an existing file after asking
        File out = new File(dir, "out.p7b");
        // A one-byte file already at the target, so exporting must ask before overwriting.
        Files.write(out.toPath(), new byte[] {1});
        select(d, 1);
        click("Export");
        JFileChooser[] chooser = new JFileChooser[1];
        // Scans the showing windows for a JFileChooser about every 50 ms for up to 5 s, keeping
        // the first one found.
        for (int i = 0; i < 100 && chooser[0] == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                chooser[0] = w.isShowing() && chooser[0] == null ? find(w, JFileChooser.class, null) : chooser[0];
            }
        }
        edt(() -> {
            chooser[0].setSelectedFile(out);
            chooser[0].approveSelection();
        });
        assertTrue(answer(JOptionPane.YES_OPTION, null).startsWith("Do you want to overwrite"));
        try (FileInputStream in = new FileInputStream(out)) {
            // The exported PKCS#7 holds the two-certificate chain with the imported leaf first.
            Certificate[] exported = CAUtil.loadCertificates(in);
            assertEquals(2, exported.length);
            assertEquals(added[0], exported[0]);
        }

        // OK closes and disposes the dialog; the reopen below shows the imported chain was kept.
        click("OK");
        assertFalse(d.isDisplayable());

        // reopened: the imported chain comes from the local cache and is the only removable one
        ManageCertificatesDialog d2 = manage();
        // The server's chain plus the imported one, which now comes from the local cache.
        assertEquals(2, rows(d2));
        select(d2, 1);
        click("Remove");
        answer(JOptionPane.YES_OPTION, null);
        assertEquals(1, rows(d2));
        // Close with an unsent removal asks first; NO keeps the dialog open, and the second Close
        // answered YES drops the change.
        click("Close");
        assertTrue(answer(JOptionPane.NO_OPTION, null).startsWith("All changes will be lost"));
        assertTrue(d2.isShowing());
        click("Close");
        answer(JOptionPane.YES_OPTION, null);
        assertFalse(d2.isDisplayable());

        // The removal was discarded, so a fresh dialog still lists both chains. With nothing
        // changed, Close disposes it without a question.
        ManageCertificatesDialog d3 = manage(); // nothing was sent: still two
        assertEquals(2, rows(d3));
        click("Close"); // no change: closes without asking
        assertFalse(d3.isDisplayable());
    }

    @Test
    void trustedCertificatesOneTabEach() throws Exception {
        // Menu item 1 opens the trusted certificates panel, with one tab per entry of
        // cert.trusted.
        javax.swing.SwingUtilities.invokeLater(() -> menu.getItem(1).doClick());
        CertificatesPanel p = window(CertificatesPanel.class);
        X509Certificate other = cert(new File(dir, "other.cer"));
        edt(() -> {
            JTabbedPane tabs = find(p, JTabbedPane.class, null);
            // Two tabs for ca.pem and other.cer; tab 1, other.cer, holds its own tabbed pane with
            // a summary page and a CertificateChainPanel details page.
            assertEquals(2, tabs.getTabCount());
            JTabbedPane pages = find((java.awt.Container) tabs.getComponentAt(1), JTabbedPane.class, null);
            assertTrue(pages.getComponentAt(1) instanceof CertificateChainPanel); // Details
            StringBuilder text = new StringBuilder();
            collect((java.awt.Container) pages.getComponentAt(0), text);
            // The serial in upper-case hex, split into blocks of four, each followed by a space:
            // "1A2B3C4D5" becomes "1A2B 3C4D 5 ".
            String serial = other.getSerialNumber().toString(16).toUpperCase();
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < serial.length(); i += 4) {
                grouped.append(serial, i, Math.min(i + 4, serial.length())).append(' ');
            }
            String s = text.toString();
            // The summary labels are HTML, so each name part appears between '>' and '<'.
            assertTrue(s.contains(">Other Root<") && s.contains(">Unit<") && s.contains(">CZ<"), s);
            assertTrue(s.contains(">&quot;Org &lt;Lab&gt;&quot;<"), s); // shown as text
            assertTrue(s.contains(grouped.toString()), s);
            // The expiry date is expected in the default locale's LONG date format.
            assertTrue(s.contains(DateFormat.getDateInstance(DateFormat.LONG).format(other.getNotAfter())), s);
            p.dispose();
        });
    }

    /**
     * Depth-first walk that appends each JLabel's text on its own line. A label is not searched
     * further, although it is itself a Container.
     */
    static void collect(java.awt.Container c, StringBuilder sb) {
        for (java.awt.Component x : c.getComponents()) {
            if (x instanceof JLabel) {
                sb.append(((JLabel) x).getText()).append('\n');
            } else if (x instanceof java.awt.Container) {
                collect((java.awt.Container) x, sb);
            }
        }
    }
}
