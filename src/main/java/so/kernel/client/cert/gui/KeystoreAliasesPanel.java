/*
 * A wizard step that lists a keystore's aliases, optionally limited to an allowed set, and turns
 * the chosen alias into a certificate chain view on Next. The list is refilled from the keystore
 * passed to the constructor each time the panel is shown. When the wizard wants a private key and
 * has none yet, next() first tries the password the wizard already holds, then keeps asking until
 * a key is recovered or the dialog is dismissed. The chosen alias reaches the wizard only in
 * finish().
 */
package so.kernel.client.cert.gui;

import java.awt.BorderLayout;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import so.kernel.core.notary.CertPaths;
import so.swing.KOptionPane;
import so.util.StringUtil;

public class KeystoreAliasesPanel extends WizardPanel {

	private static final long serialVersionUID = -2539298257989317050L;
	/**
	 * Supplied by ChooseCertificatePanel.next() through the constructor; transient, so it is not
	 * serialized with the panel.
	 */
	private final transient KeyStore keystore;
    /**
     * Rebuilt by initAliases every time the panel becomes visible.
     */
    private String[] aliases;
    private JList jListAliases;
    /**
     * Preselected in initGUI when it is not empty, so it must be set before initGUI runs to have
     * an effect.
     */
    private String initAlias = null;
    /**
     * Set in next() only after the chain for the alias has been read; finish() passes it to the
     * wizard, and it stays null if next() never got that far.
     */
    private String selectedAlias = null;
    /**
     * Null means every alias in the keystore is listed.
     */
    private transient List<String> allowedAliases;

    public KeystoreAliasesPanel(CertificateWizard wizardFrame, KeyStore keystore) {
        super(wizardFrame);
        this.keystore = keystore;
        super.viewImagePanel(true);
        super.viewButtonPanel(true);
        super.viewButtons(true, true, true, false);
        // Next starts disabled and is switched on by the list selection listener.
        super.enableButtons(true, false, true, false);
    }

    @Override
    public void initGUI() {
        setOpaque(false);
        setLayout(new BorderLayout());

        // Список с псевдонимами
        if (aliases != null && aliases.length > 0) {
            jListAliases = new JList(aliases);
        } else {
            jListAliases = new JList();
        }
        jListAliases.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListAliases.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedIndex = e.getFirstIndex();
                if (selectedIndex >= 0) {
                    enableNextButton(true);
                } else {
                    enableNextButton(false);
                }
            }
        });
        jListAliases.setVisibleRowCount(8);
        JScrollPane scroollPane = new JScrollPane(jListAliases);
        scroollPane.setOpaque(false);
        add(scroollPane, BorderLayout.CENTER);

        if (!StringUtil.isEmptyString(initAlias)) {
            jListAliases.setSelectedValue(initAlias, true);
        }
    }

    @Override
    public void next() {
        boolean bContinue = false;
        String chosenAlias = (String) jListAliases.getSelectedValue();
        if (chosenAlias != null) {
            // Runs only when the wizard wants a key and has none, so coming back to this step
            // after a key was recovered does not prompt again.
            if (parent.isLoadPrivateKey() && parent.getPrivateKey() == null) {
                boolean bRetrievePrivateKey = false;
                // A null or empty stored password is skipped, and the user is prompted at once.
                if (parent.getPass() != null && parent.getPass().length > 0) {
                    try {
                        char[] passPrivKey = parent.getPass();
                        // getKey returns null for an alias that holds no key, such as a trusted
                        // certificate entry; that counts as failure and leads to the prompt.
                        PrivateKey privKey = (PrivateKey) keystore.getKey(chosenAlias, passPrivKey);
                        if (privKey != null) {
                            parent.setPrivateKey(privKey);
                            bRetrievePrivateKey = true;
                        }
                    } catch (KeyStoreException ex) {
                        // Each of these failures is only logged, and the password prompt below
                        // follows.
                        Logger.getLogger(KeystoreAliasesPanel.class.getName()).log(Level.WARNING, ex.getMessage());
                    } catch (NoSuchAlgorithmException ex) {
                        Logger.getLogger(KeystoreAliasesPanel.class.getName()).log(Level.WARNING, ex.getMessage());
                    } catch (UnrecoverableKeyException ex) {
                        Logger.getLogger(KeystoreAliasesPanel.class.getName()).log(Level.WARNING, ex.getMessage());
                    }
                }
                if (!bRetrievePrivateKey) {
                    int retval = KOptionPane.CANCEL_OPTION;
                    // Loops until a key is recovered. The only other exit is dismissing the dialog
                    // with anything but OK, which keeps the wizard on this panel.
                    while (retval != KOptionPane.OK_OPTION) {
                        JPasswordField passwdFld = new JPasswordField(20);
                        Object[] message = {CertificateWizard.lng("Enter password for private key:"), passwdFld};
                        passwdFld.setFocusable(true);
                        passwdFld.requestFocus();
                        retval = KOptionPane.showOptionDialog(parent, message,
                                CertificateWizard.lng("Password"),
                                KOptionPane.OK_CANCEL_OPTION,
                                KOptionPane.QUESTION_MESSAGE,
                                null, null, null);

                        if (retval != KOptionPane.OK_OPTION) {
                            continueNext(false);
                            return;
                        }

                        char[] passPrivKey = passwdFld.getPassword();
                        // Stays true when getKey returns null or throws; for example, a wrong
                        // password gives UnrecoverableKeyException.
                        boolean onError = true;
                        try {
                            PrivateKey privKey = (PrivateKey) keystore.getKey(chosenAlias, passPrivKey);
                            if (privKey != null) {
                                parent.setPrivateKey(privKey);
                                onError = false;
                            }
                        } catch (UnrecoverableKeyException ex) {
                            // сообщение об ошибке выводится ниже
                        } catch (NoSuchAlgorithmException ex) {
                        } catch (KeyStoreException ex) {
                        }

                        if (onError) {
                            KOptionPane.showMessageDialog(parent, CertificateWizard.lng("Error occurs when try to retrieve a private key! Please, try again."));
                            // Forces another pass through the loop after the error message.
                            retval = KOptionPane.CANCEL_OPTION;
                        }
                    }
                }
            }

            try {
                Certificate[] chain = keystore.getCertificateChain(chosenAlias);
                // getCertificateChain returns null for entries that are not key entries, so the
                // single certificate under the alias is used as a one-element chain.
                if (chain == null) {
                    chain = new X509Certificate[]{(X509Certificate) keystore.getCertificate(chosenAlias)};
                }
                selectedAlias = chosenAlias;
                X509Certificate[] certChain = new X509Certificate[chain.length];
                for (int i = 0; i < certChain.length; i++) {
                    // A certificate that is not X.509 throws ClassCastException, which is not
                    // caught here.
                    certChain[i] = (X509Certificate) chain[i];
                }

                CertPaths certPaths = new CertPaths();
                certPaths.add(certChain);

                parent.addPanel("ViewCertificateChainPanel",
                                new ViewCertificateChainPanel(parent, certPaths));
                bContinue = true;
            } catch (KeyStoreException ex) {
                Logger.getLogger(KeystoreAliasesPanel.class.getName()).log(Level.WARNING, ex.getMessage());
            }
        }

        // True only when the chain panel was queued; without a selection or after a
        // KeyStoreException it is false.
        continueNext(bContinue);
    }

    @Override
    public void cancel() {
        parent.cancel();
    }

    @Override
    public void back() {
        parent.removeLastPanel();
    }

    @Override
    public void panelVisible() {
        // Reading aliases on every display lets a filter set by setAllowedAliases after
        // construction take effect. The list component must already exist, so initGUI has to run
        // first.
        initAliases();
        updateUI();
    }

    public void setAllowedAliases(List<String> aliases) {
        this.allowedAliases = aliases;
    }

    private void initAliases() {
        List<String> aliasesList = new ArrayList<String>();
        Enumeration<String> enumaration;
        try {
            enumaration = keystore.aliases();
            while (enumaration.hasMoreElements()) {
                String currentAlias = enumaration.nextElement();
                // Aliases outside a non-null allowed list are skipped.
                if (allowedAliases != null &&
                    !allowedAliases.contains(currentAlias)) {
                    continue;
                }
                aliasesList.add(currentAlias);
            }

            aliases = aliasesList.toArray(new String[aliasesList.size()]);
            jListAliases.setListData(aliases);
        } catch (KeyStoreException ex) {
            // On failure the previous list is left as it was.
            Logger.getLogger(KeystoreAliasesPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getInitAlias() {
        return initAlias;
    }

    public void setInitAlias(String initAlias) {
        this.initAlias = initAlias;
    }

    @Override
    public void finish() {
        // Hands the alias confirmed in next() to the wizard; null if next() never succeeded.
        parent.setAlias(selectedAlias);
    }
}
