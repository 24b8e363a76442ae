/*
 * Holds a written message's parts as final fields set only in the constructor; Serializable, so it
 * can travel whole.
 */
package so.kernel.core.mail;

import java.io.Serializable;

/**
 * A mail message as written: recipient login names, subject and text.
 */
public class InnerMail implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String[] to;
    private final String subject;
    private final String text;

    public InnerMail(String[] to, String subject, String text) {
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getTo.
        this.to = to;
        this.subject = subject;
        this.text = text;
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
}
