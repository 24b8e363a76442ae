/*
 * A wizard step that lets the user pick a certificate or keystore file, either by typing a path or
 * by browsing with a filtered file chooser, and turns it into the next wizard panel on Next.
 * next() first reads the file as a list of X.509 certificates and, if any are found, queues a
 * chain view. Otherwise it loads the file as a keystore, getting a password for PKCS12 stores, and
 * queues an alias-selection panel. The chosen file and the keystore password are shared with the
 * wizard through parent. The text field exists only after initGUI, so code that runs earlier
 * stores the file and updates the button state.
 */
package so.kernel.client.cert.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import so.kernel.client.KernelFileFilter;
import so.kernel.core.notary.CAUtil;
import so.kernel.core.notary.CertPaths;
import so.swing.KOptionPane;

/**
 * A panel includes a file chooser component, which allows user to choose various certificate formats.
 * 
 */
public class ChooseCertificatePanel extends WizardPanel {

	private static final long serialVersionUID = 1395798826956656736L;
	/**
	 * Suffixes offered by the browse dialog's filter only; next() parses whatever path the text
	 * field holds, whatever its name.
	 */
	private static final String[] EXTENSIONS = {
            "ca",
            "cer",
            "crt",
            "csr",
            "keystore",
            "jks",
            "cacerts",
            "p12",
            "pfx",
            "p7b",
            "p7r",
            "pem",
            "usr"
    };
    private JLabel keystoreLabel;
    private JTextField certFilePath;
    private JButton browseButton;
    /**
     * Set by each next() call that reaches the keystore attempt, and null when that load failed;
     * read through getKeyStore.
     */
    private KeyStore keyStore = null;
    /**
     * Chain from the last next() call that read the file as certificates; null when it held none
     * or could not be parsed.
     */
    private X509Certificate[] certs = null;
    /**
     * Kept in step with the text field only through setLastSelectedFile; a path typed by hand does
     * not change it.
     */
    private File lastSelectedFile = null;

    /** Creates a new insance of ChooseCertificatePanel */
    public ChooseCertificatePanel(CertificateWizard wizardFrame) {
        super(wizardFrame);
        super.viewImagePanel(true);
        super.viewButtonPanel(true);
        super.viewButtons(false, true, true, false);
        // The second button starts enabled only when the wizard's remembered file exists as a
        // regular file, so a directory or a missing path leaves it disabled.
        super.enableButtons(false, enableNextButton(wizardFrame.getLastSelectedFile()), true, false);
        // When this runs before initGUI, certFilePath is still null, so only the field and the
        // button state change here.
        setLastSelectedFile(wizardFrame.getLastSelectedFile());
    }

    private boolean enableNextButton(File file) {
        // False for null, for directories and for paths that do not exist.
        return file != null && file.isFile();
    }

    public File getLastSelectedFile() {
        return lastSelectedFile;
    }

    public void setLastSelectedFile(File lastSelectedFile) {
        this.lastSelectedFile = lastSelectedFile;
        // Before initGUI there is no text field; initGUI copies the stored path into it later.
        if (certFilePath != null) {
            certFilePath.setText(lastSelectedFile != null ? lastSelectedFile.getAbsolutePath() : "");
        }
        // File.isFile can throw SecurityException under a security manager; the button is then
        // disabled instead of the exception escaping.
        try {
            parent.enableNextButton(enableNextButton(lastSelectedFile));
        } catch (SecurityException ex) {
            parent.enableNextButton(false);
        }
    }

    @Override
	public void initGUI() {
        setOpaque(false);
        setLayout(new GridBagLayout());

        // Путь к файлу хранилища ключей
        keystoreLabel = new JLabel();
        keystoreLabel.setText(CertificateWizard.lng("KeyStore:"));
        keystoreLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 10, 3, 5);
        add(keystoreLabel, gridBagConstraints);

        certFilePath = new JTextField();
        // Restores a file that was set before the GUI was built, and recomputes the Next state
        // from it.
        if (lastSelectedFile != null) {
            certFilePath.setText(lastSelectedFile.getAbsolutePath());
            parent.enableNextButton(lastSelectedFile.isFile());
        }
        certFilePath.setColumns(30);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 0, 3, 5);
        add(certFilePath, gridBagConstraints);

        // Кнопка Browse
        browseButton = new JButton(CertificateWizard.lng("Browse"));
        browseButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        fileChoose();
                    }
                });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(20, 0, 3, 10);
        add(browseButton, gridBagConstraints);
    }

    private void fileChoose() {
        KernelFileFilter filter = new KernelFileFilter(EXTENSIONS);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle(CertificateWizard.lng("Select certificate file to import"));
        // A remembered directory becomes the starting folder, while a remembered file is
        // preselected so that both its folder and its name are shown.
        if (lastSelectedFile != null) {
            if (lastSelectedFile.isDirectory()) {
                fileChooser.setCurrentDirectory(lastSelectedFile);
            } else {
                fileChooser.setSelectedFile(lastSelectedFile);
            }
        }
        int option = fileChooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // A name entered in the dialog that does not exist is treated like a cancel.
            if (file.exists()) {
                setLastSelectedFile(file);
                return;
            }
        }
        // On cancel or a nonexistent choice the previous file stays selected, and the button state
        // is recomputed from it.
        parent.enableNextButton(enableNextButton(lastSelectedFile));
    }

    private X509Certificate[] parseCertificates(File file) throws CertificateException, IOException {
        Certificate[] chain;
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new FileInputStream(file)) {
            chain = loadCertificates(in);
        }
        if (chain != null) {
            X509Certificate[] certChain = new X509Certificate[chain.length];
            for (int i = 0; i < certChain.length; i++) {
                // A certificate that is not X.509 throws ClassCastException here, and next()
                // catches it as "not a certificate file".
                certChain[i] = (X509Certificate) chain[i];
            }
            return certChain;
        }
        return null;
    }

    private Certificate[] loadCertificates(InputStream in) throws CertificateException, IOException {
        Certificate[] rval = CAUtil.loadCertificates(in);
        // An empty array is turned into null so callers test only one value; a file with zero
        // certificates then falls through to the keystore attempt in next().
        if (rval != null && rval.length == 0) {
        	rval = null;
        }
        return rval;
    }

    @Override
    public void next() {
        boolean bContinue = false;

        // Reads the text field, so a typed path is accepted as well as one picked with Browse.
        File file = new File(certFilePath.getText());

        try {
            certs = parseCertificates(file);
            // Once certificates are found, the chain panel is queued, the file is remembered and
            // the method returns, so the keystore branch below never runs.
            if (certs != null) {
                bContinue = true;
                CertPaths certPaths = new CertPaths();
                certPaths.add(certs);
                parent.addPanel("CertificateChainPanel",
                                new ViewCertificateChainPanel(parent, certPaths));
                parent.setLastSelectedFile(file);

                continueNext(bContinue);

                return;
            }
        } catch (Exception ex) {
        	// Не файл сертификатов - пробуем открыть как хранилище ключей
        }

        // This load uses no password; a null result means the file is neither certificates nor a
        // keystore, and the error dialog below is shown.
        keyStore = CAUtil.tryToLoadKeyStore(file, null);

        if (keyStore != null) {
            // For PKCS12 the password-less copy only supplies the type. It is dropped and the
            // store reloaded with the wizard's stored password, or with one typed by the user if
            // that fails.
            if ("PKCS12".equals(keyStore.getType())) {
                // Сперва пробуем пароль, который ранее использовался
                String keystoreType = keyStore.getType();
                keyStore = null;
                char[] pass = parent.getPass();
                if (pass != null) {
                    keyStore = CAUtil.tryToLoadKeyStore(keystoreType, file, pass);
                }
                if (keyStore == null) {
                    // Clears a stored password that failed, so it is not offered again.
                    parent.setPass(null);
                    JPasswordField passwdFld = new JPasswordField(20);
                    Object[] message = {CertificateWizard.lng("Enter keystore password:"), passwdFld};
                    passwdFld.setFocusable(true);
                    passwdFld.requestFocus();
                    int retval = KOptionPane.showOptionDialog(parent, message,
                                                              CertificateWizard.lng("Password"),
                                                              KOptionPane.OK_CANCEL_OPTION,
                                                              KOptionPane.QUESTION_MESSAGE,
                                                              null, null, null);
                    // Any answer other than OK aborts this step and forgets the password.
                    if (retval != KOptionPane.OK_OPTION) {
                        parent.setPass(null);
                        continueNext(false);
                        return;
                    }
                    pass = passwdFld.getPassword();
                    keyStore = CAUtil.tryToLoadKeyStore(keystoreType, file, pass);
                }
                if (keyStore != null) {
                    // The working password is kept in the wizard; KeystoreAliasesPanel.next()
                    // tries it first when recovering the private key.
                    parent.setPass(pass);
                    bContinue = true;
                }
                else {
                    KOptionPane.showMessageDialog(parent, CertificateWizard.lng("Password didn't match!"));
                    bContinue = false;
                }

            } else 
            	{
            		// Stores of other types are used as loaded, without a password, and any
            		// earlier password is cleared.
            		parent.setPass(null);
            		bContinue = true;
            	}

            if (bContinue) {
                // The wizard returns the aliases the user may pick. Null puts no limit on the
                // list, while an empty list means none qualify and the step is refused.
                List<String> aliases = parent.fireChoseKeystore(keyStore);
                if (aliases != null && aliases.isEmpty()) {
                    KOptionPane.showMessageDialog(parent,
                                                  CertificateWizard.lng("There aren't any of your own certificates in the selected keystore."),
                                                  CertificateWizard.lng("Keystore error"),
                                                  KOptionPane.ERROR_MESSAGE);
                    bContinue = false;
                } else {
                    addAliasPanel(aliases, keyStore);
                }
            }
            else {
            	// A failed PKCS12 password leaves no stored password behind.
            	parent.setPass(null);
            }
            // The file is remembered after every keystore outcome, including a wrong password or
            // no usable alias.
            parent.setLastSelectedFile(file);
        } else {
            String invalidCert = CertificateWizard.lng("Invalid certificate format");
            // Reached only when the file is neither certificates nor a loadable keystore;
            // bContinue is still false.
            KOptionPane.showMessageDialog(parent, invalidCert + "! " + CertificateWizard.lng("Please, load another file."), invalidCert, KOptionPane.ERROR_MESSAGE);
        }
        // Hands the result to the wizard: true only after a chain or alias panel was queued.
        continueNext(bContinue);
    }

    private void addAliasPanel(List<String> aliases, KeyStore keyStore) {
        // Built from the keystore loaded here; with a null list no filter is set, so every alias
        // in the store is shown.
        KeystoreAliasesPanel panel = new KeystoreAliasesPanel(parent, keyStore);
        if (aliases != null) {
            panel.setAllowedAliases(aliases);
        }
        parent.addPanel("KeystoreAliasesPanel", panel);
    }

    @Override
    public void cancel() {
        parent.cancel();
    }

    public boolean isKeyStoreSelected() {
        return keystoreLabel != null;
    }

    /**
     * Null before next() has run and after a keystore load that failed.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public void finish() {
        // The file next() used: the path in the field, also when it was typed rather than browsed.
        parent.setLastSelectedFile(new File(certFilePath.getText()));
    }
}
