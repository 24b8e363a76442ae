package so.kernel.core.search;

import java.io.Serializable;

/**
 * Details of a found document: its binder, its path in the document library and its text.
 */
public class DetailInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String binderName;
    private final String path;
    private final String text;

    public DetailInfo(String binderName, String path, String text) {
        this.binderName = binderName;
        this.path = path;
        this.text = text;
    }

    public String getBinderName() {
        return binderName;
    }

    public String getPath() {
        return path;
    }

    public String getText() {
        return text;
    }
}
