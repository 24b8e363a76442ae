/*
 * Bundles what is needed to check one signature in final, Serializable fields set once by the
 * constructor and read back through plain getters.
 */
package so.kernel.core.notary;

import java.io.Serializable;

/**
 * A signature: the signed data, the signature, its algorithm and the signer's certificate chain.
 */
public class SignatureRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private final byte[] data;
    private final byte[] signature;
    private final String algorithm;
    private final java.security.cert.X509Certificate[] chain;

    /**
     * Arrays are stored as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    public SignatureRecord(byte[] data, byte[] signature, String algorithm, java.security.cert.X509Certificate[] chain) {
        this.data = data;
        this.signature = signature;
        this.algorithm = algorithm;
        this.chain = chain;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public java.security.cert.X509Certificate[] getChain() {
        return chain;
    }
}
