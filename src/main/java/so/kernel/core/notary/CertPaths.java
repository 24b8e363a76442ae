package so.kernel.core.notary;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user's certificate chains, in the order added; index i of get is row i of getCertificates. */
public class CertPaths implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<X509Certificate[]> chains = new ArrayList<X509Certificate[]>();

    public CertPaths() {
    }

    public void add(X509Certificate[] chain) {
        chains.add(chain.clone());
    }

    /** True when a chain with the same certificates, in the same order, is held. */
    public boolean contains(X509Certificate[] chain) {
        return indexOf(chain) >= 0;
    }

    public boolean remove(Certificate[] chain) {
        int i = indexOf(chain);
        if (i >= 0) {
            chains.remove(i);
        }
        return i >= 0;
    }

    public Certificate[] get(int index) {
        return chains.get(index);
    }

    public int size() {
        return chains.size();
    }

    public Certificate[][] getCertificates() {
        return chains.toArray(new X509Certificate[chains.size()][]);
    }

    private int indexOf(Certificate[] chain) {
        for (int i = 0; i < chains.size(); i++) {
            if (Arrays.equals(chains.get(i), chain)) {
                return i;
            }
        }
        return -1;
    }
}
