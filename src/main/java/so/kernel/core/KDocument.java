package so.kernel.core;

/**
 * The kernel's document, as pages of the client see it.
 */
public class KDocument extends so.kernel.core.Document {

    protected KDocument() {
        super();
    }

    public KDocument(String name) {
        super(name);
    }
}
