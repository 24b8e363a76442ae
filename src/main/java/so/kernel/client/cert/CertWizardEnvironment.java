/*
 * Gives access to the selected key store file and alias, and to the isbLoadPrivateKey flag.
 */
package so.kernel.client.cert;

import java.io.File;

public interface CertWizardEnvironment {

    File getSelectedKeyStoreFile();

    void setSelectedKeyStoreFile(File file);

    boolean isbLoadPrivateKey();

    String getSelectedAlias();

    void setSelectedAlias(String alias);
}
