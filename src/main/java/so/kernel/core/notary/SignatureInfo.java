package so.kernel.core.notary;

import java.io.Serializable;

/**
 * The server's check of a signature: signer's name and whether the signature is valid.
 */
public class SignatureInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String signer;
    private final boolean valid;

    public SignatureInfo(String signer, boolean valid) {
        this.signer = signer;
        this.valid = valid;
    }
}
