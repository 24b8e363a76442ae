/*
 * Holds the choices a certificate wizard collects: a keystore file, an alias, the keystore and
 * private key passwords, and a flag for loading the private key. Password arrays are copied on
 * both set and get. A caller that clears its own array afterwards therefore neither changes the
 * stored password nor sees later changes to it, and null passes through as null.
 */
package so.kernel.client.cert.gui;

import java.io.File;

import so.kernel.client.cert.CertWizardEnvironment;

public class CertWizardEnvironmentImpl implements CertWizardEnvironment {

    private File selectedKeyStoreFile;
    private String selectedAlias;
    private char[] keystorePassword;
    private char[] selectedAliasPassword;
    /**
     * Package-visible, so classes in this package can read it without the accessors.
     */
    boolean bLoadPrivateKey = false;

    public File getSelectedKeyStoreFile() {
        return selectedKeyStoreFile;
    }

    public String getSelectedAlias() {
        return selectedAlias;
    }

    public char[] getKeystorePassword() {
        return keystorePassword != null ? keystorePassword.clone() : null;
    }

    public char[] getPrivateKeyPassword() {
        return selectedAliasPassword != null ? selectedAliasPassword.clone() : null;
    }

    public void setSelectedKeyStoreFile(File selectedKeyStoreFile) {
        this.selectedKeyStoreFile = selectedKeyStoreFile;
    }

    public void setSelectedAlias(String selectedAlias) {
        this.selectedAlias = selectedAlias;
    }

    public void setKeystorePassword(char[] keystorePassword) {
        this.keystorePassword = keystorePassword != null ? keystorePassword.clone() : null;
    }

    public void setPrivateKeyPassword(char[] selectedAliasPassword) {
        this.selectedAliasPassword = selectedAliasPassword != null ? selectedAliasPassword.clone() : null;
    }

    public boolean isbLoadPrivateKey() {
        return bLoadPrivateKey;
    }

    public void setbLoadPrivateKey(boolean bLoadPrivateKey) {
        this.bLoadPrivateKey = bLoadPrivateKey;
    }
}
