/*
 * Holds one search hit as final, Serializable fields set once by the constructor; the id, binder
 * name and text are read back through getters and never changed.
 */
package so.kernel.core.search;

import java.io.Serializable;

/**
 * One found document: its id, binder and text.
 */
public class ResultItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final String binderName;
    private final String text;

    public ResultItem(int id, String binderName, String text) {
        this.id = id;
        this.binderName = binderName;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getBinderName() {
        return binderName;
    }

    public String getText() {
        return text;
    }
}
