/*
 * Carries one stored message as final fields filled by the constructor, Serializable so it can
 * travel whole; unlike InnerMail it also has an id, its folder, the sender and the unread state.
 */
package so.kernel.core.mail;

import java.io.Serializable;

/**
 * A mail message in a folder: id, folder, sender, recipients, subject, text and the unread flag.
 */
public class MailItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int id;
    private final int folderId;
    private final String from;
    private final String[] to;
    private final String subject;
    private final String text;
    /**
     * Fixed at construction; a change of read state needs a new MailItem.
     */
    private final boolean unread;

    public MailItem(int id, int folderId, String from, String[] to, String subject, String text, boolean unread) {
        this.id = id;
        this.folderId = folderId;
        this.from = from;
        // Stored as given, not copied, and getTo returns that same array.
        this.to = to;
        this.subject = subject;
        this.text = text;
        this.unread = unread;
    }

    public int getId() {
        return id;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getFrom() {
        return from;
    }

    public String[] getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public boolean isUnread() {
        return unread;
    }
}
