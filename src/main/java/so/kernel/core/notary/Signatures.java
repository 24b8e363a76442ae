/*
 * Wraps the array of signature records as given; the class itself offers no accessor for it.
 */
package so.kernel.core.notary;

import java.io.Serializable;

/**
 * The signatures sent with a commit.
 */
public class Signatures implements Serializable {

    private static final long serialVersionUID = 1L;
    private final SignatureRecord[] records;

    public Signatures(SignatureRecord[] records) {
        this.records = records;
    }
}
