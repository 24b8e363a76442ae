package so.kernel.client.elf;

/**
 * A field of an elf page. Its facet object holds the field's text; a field without a value has
 * none.
 */
public class ElfField {

    private final FacetObj facetObj;

    /**
     * @param text the field's text, null for a field without a value
     */
    public ElfField(String text) {
        facetObj = (text == null) ? null : new FacetObj(text);
    }

    /**
     * @return the facet object, null when the field has no value
     */
    public FacetObj getFacetObj() {
        return facetObj;
    }

    /**
     * The value of a field as text.
     */
    public static final class FacetObj {

        private final String string;

        FacetObj(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
