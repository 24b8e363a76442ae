package so.kernel.core.client.facets;

import so.kernel.core.format.TextPatternFormatter;

/**
 * A memo document kept to a text pattern; unlike TextDocument it keeps line breaks.
 */
public class TextAreaDocument extends TextDocument {

    private static final long serialVersionUID = 1L;

    public TextAreaDocument(TextPatternFormatter formatter) {
        super(formatter);
    }

    @Override
    protected String clean(String str) {
        return str.replace("\r", "");
    }
}
