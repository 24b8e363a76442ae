/*
 * Copies the given collection into its own list, in iteration order, and offers only its size and
 * indexed lookup.
 */
package so.kernel.core.notary;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An ordered set of certificates, e.g. the server's trusted certificates. */
public class Certificates {

    private final List<X509Certificate> certs;

    public Certificates(Collection<X509Certificate> certs) {
        this.certs = new ArrayList<X509Certificate>(certs);
    }

    public int size() {
        return certs.size();
    }

    /**
     * Typed Object; a bad index throws IndexOutOfBoundsException.
     */
    public Object get(int index) {
        return certs.get(index);
    }
}
