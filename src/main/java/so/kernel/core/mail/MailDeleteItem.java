package so.kernel.core.mail;

import java.io.Serializable;

/**
 * The outcome of deleting one message: its id and the folder it is now in (the trash), or -1 when it is gone.
 */
public class MailDeleteItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final int folderId;

    public MailDeleteItem(int id, int folderId) {
        this.id = id;
        this.folderId = folderId;
    }

    public int getId() {
        return id;
    }

    public int getFolderId() {
        return folderId;
    }
}
