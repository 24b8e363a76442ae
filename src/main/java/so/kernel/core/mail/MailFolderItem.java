/*
 * Pairs a folder's id with its name in final fields set once by the constructor; Serializable, so
 * it can travel whole.
 */
package so.kernel.core.mail;

import java.io.Serializable;

/**
 * A mail folder: its id and name.
 */
public class MailFolderItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final String name;

    public MailFolderItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
