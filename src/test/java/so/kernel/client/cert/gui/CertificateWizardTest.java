/*
 * Drives CertificateWizard end to end on the event thread with a PKCS12 and a JKS keystore, each
 * signed by a test CA. The tests check password prompts, alias filtering by a listener, stepping
 * back and forward, the events fired by Finish and Cancel, and remembered preferences. Keys are
 * made once per class, and the three preference entries the wizard writes are saved first and
 * restored after all tests. Each test opens a wizard with open and steps it with click and answer,
 * and close disposes it after every test.
 */
package so.kernel.client.cert.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static so.kernel.client.cert.gui.CertTestSupport.answer;
import static so.kernel.client.cert.gui.CertTestSupport.click;
import static so.kernel.client.cert.gui.CertTestSupport.edt;
import static so.kernel.client.cert.gui.CertTestSupport.find;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The import wizard with JKS and PKCS12 keystores. */
class CertificateWizardTest {

    static File dir;
    static final Preferences PREFS = Preferences.userNodeForPackage(CertificateWizard.class);
    /**
     * Earlier values of the three preference keys, null where a key was absent, in the same order
     * as the keys array in restorePrefs.
     */
    static String[] saved;
    CertificateWizard wizard;
    /**
     * Action commands fired by the wizard, in firing order.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * Read each time the listener fires, so a test may change it between steps; null is passed on
     * unchanged.
     */
    List<String> allowed;

    @BeforeAll
    static void keys() throws Exception {
        saved = new String[] {PREFS.get("lastselectedfile", null), PREFS.get("wizard.width", null),
                PREFS.get("wizard.height", null)};
        dir = Files.createTempDirectory("certwiz").toFile();
        String dn = "CN=Jan Kowalski, OU=Sales, O=Example, C=PL";
        CertTestSupport.ca(dir);
        // The PKCS12 store uses one password for store and key, and the JKS store uses two
        // different ones; both certificates are CA-signed, so chains have two entries.
        CertTestSupport.keyPair(dir, "user.p12", "PKCS12", "storepw", "storepw", "user", dn, "ca.p12");
        CertTestSupport.keyPair(dir, "user.jks", "JKS", "storepw", "keypass", "user", dn, "ca.p12");
    }

    @AfterAll
    static void restorePrefs() throws Exception {
        // Lets queued event-thread work, such as the last dispose, finish before the preferences
        // are written back.
        edt(() -> { });
        String[] keys = {"lastselectedfile", "wizard.width", "wizard.height"};
        for (int i = 0; i < keys.length; i++) {
            if (saved[i] == null) {
                PREFS.remove(keys[i]);
            } else {
                PREFS.put(keys[i], saved[i]);
            }
        }
        PREFS.flush();
    }

    @AfterEach
    void close() throws Exception {
        edt(() -> wizard.dispose());
    }

    void open(String file, boolean loadKey) throws Exception {
        CertWizardEnvironmentImpl env = new CertWizardEnvironmentImpl();
        // With a null file the wizard's field is filled from the remembered preference, as
        // lastFileAndSizeRemembered checks.
        env.setSelectedKeyStoreFile(file != null ? new File(dir, file) : null);
        env.setbLoadPrivateKey(loadKey);
        edt(() -> {
            wizard = new CertificateWizard(null, "Add certificate", false, env);
            wizard.addActionListener(e -> events.add(e.getActionCommand()));
            wizard.addCertWizardListener(e -> e.setAllowedAliases(allowed));
            wizard.setVisible(true);
        });
    }

    <T extends WizardPanel> T current(Class<T> k) throws Exception {
        Object[] r = new Object[1];
        edt(() -> {
            T p = find(wizard, k, null);
            // A panel counts only while it is the wizard's current step; a panel that exists but
            // is not current gives null.
            r[0] = p != null && wizard.isCurrent(p) ? p : null;
        });
        return k.cast(r[0]);
    }

    void selectAlias(String alias) throws Exception {
        // false means the list does not scroll to the value.
        edt(() -> find(wizard, JList.class, null).setSelectedValue(alias, false));
    }

    @Test
    void pkcs12PasswordRememberedAliasesLimitedBackAndFinish() throws Exception {
        allowed = List.of("user");
        open("user.p12", true);
        click("Continue");
        // A wrong store password is tried first; the error pane that follows is then answered, and
        // the wizard stays on the first step.
        answer(0, "wrong");
        assertTrue(answer(0, null).contains("Password didn't match!"));
        assertNotNull(current(ChooseCertificatePanel.class));
        click("Continue");
        answer(0, "storepw");
        assertNotNull(current(KeystoreAliasesPanel.class));
        // only the alias the listener allows (the store also holds "ca")
        edt(() -> assertEquals(1, find(wizard, JList.class, null).getModel().getSize()));
        click("Previous");
        assertNotNull(current(ChooseCertificatePanel.class));
        click("Continue"); // the remembered password opens the store without a prompt
        assertNotNull(current(KeystoreAliasesPanel.class));
        selectAlias("user");
        click("Continue"); // private key read with the keystore password
        assertNotNull(current(ViewCertificateChainPanel.class));
        click("Previous");
        assertNotNull(current(KeystoreAliasesPanel.class));
        edt(() -> assertEquals(null, find(wizard, ViewCertificateChainPanel.class, null)));
        selectAlias("user"); // the list is re-read when the step is shown again
        click("Continue");
        click("Finish");
        assertEquals(List.of("add_certificate"), events);
        // Entry 0 of getCertPaths is an X509Certificate array; two certificates means the user
        // certificate followed by the CA.
        X509Certificate[] chain = (X509Certificate[]) wizard.getCertPaths().get(0);
        assertEquals(2, chain.length);
        assertTrue(chain[0].getSubjectX500Principal().getName().startsWith("CN=Jan Kowalski"));
        assertEquals("user", wizard.getAlias());
        assertNotNull(wizard.getPrivateKey());
        // After Finish the chosen file's absolute path has been stored in the preferences.
        assertEquals(new File(dir, "user.p12").getAbsolutePath(), PREFS.get("lastselectedfile", null));
    }

    @Test
    void jksEmptyAliasListRefusedKeyPromptRepeatedCancelConfirmed() throws Exception {
        allowed = List.of();
        open("user.jks", true);
        click("Continue");
        // An empty allowed list makes the wizard refuse the store, and it stays on the first step.
        assertTrue(answer(0, null).contains("There aren't any of your own certificates"));
        assertNotNull(current(ChooseCertificatePanel.class));
        allowed = null;
        click("Continue"); // JKS: no keystore password needed to list the aliases
        assertNotNull(current(KeystoreAliasesPanel.class));
        selectAlias("user");
        click("Continue");
        // The JKS key password differs from the store password, so a wrong key password brings an
        // error pane and then a second prompt.
        answer(0, "bad");
        assertTrue(answer(0, null).startsWith("Error occurs when try to retrieve a private key"));
        answer(0, "keypass");
        assertNotNull(current(ViewCertificateChainPanel.class));
        assertNotNull(wizard.getPrivateKey());
        click("Cancel");
        // Declining the cancel confirmation keeps the wizard open; confirming disposes it and
        // fires refused, which is the only event.
        answer(JOptionPane.NO_OPTION, null);
        assertTrue(wizard.isShowing());
        click("Cancel");
        answer(JOptionPane.YES_OPTION, null);
        assertFalse(wizard.isDisplayable());
        assertEquals(List.of("refused"), events);
    }

    @Test
    void lastFileAndSizeRemembered() throws Exception {
        PREFS.put("lastselectedfile", new File(dir, "user.jks").getAbsolutePath());
        open(null, false);
        // The remembered path appears in the first text field of the new wizard.
        edt(() -> assertEquals(new File(dir, "user.jks").getAbsolutePath(),
                find(wizard, JTextField.class, null).getText()));
        edt(() -> wizard.setSize(640, 410));
        // The pause lets the resize events be handled before dispose, so the next wizard opens at
        // the new size.
        Thread.sleep(300);
        edt(() -> wizard.dispose());
        open(null, false);
        edt(() -> assertEquals(new Dimension(640, 410), wizard.getSize()));
    }
}
