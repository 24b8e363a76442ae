package so.kernel.core.search;

import java.io.Serializable;

/**
 * What to search for: the text a document must contain (case-insensitive).
 */
public class SearchCriteria implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchCriteria(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
