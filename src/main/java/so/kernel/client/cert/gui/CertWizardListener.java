/*
 * A single callback that receives a CertWizardEvent holding a KeyStore.
 */
package so.kernel.client.cert.gui;

public interface CertWizardListener {

    public void choseKeystore(CertWizardEvent event);
}
