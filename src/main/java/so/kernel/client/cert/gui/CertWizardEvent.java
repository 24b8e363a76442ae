/*
 * Carries a KeyStore and an optional list of aliases. setAllowedAliases stores the list as given,
 * and getAliases returns it, or null before it is set.
 */
package so.kernel.client.cert.gui;

import java.security.KeyStore;
import java.util.List;

public class CertWizardEvent {

    private final KeyStore keyStore;
    private List<String> aliases;

    public CertWizardEvent(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setAllowedAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
