/*
 * Wraps the folder array as given in a Serializable holder; the class itself offers no accessor
 * for it.
 */
package so.kernel.core.mail;

import java.io.Serializable;

/**
 * The user's mail folders.
 */
public class MailFolderItemSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private final MailFolderItem[] folders;

    public MailFolderItemSet(MailFolderItem[] folders) {
        this.folders = folders;
    }
}
