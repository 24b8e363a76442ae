package so.kernel.core.client.facets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A text document that holds at most maxLength characters; an insert that would exceed it is
 * cut to the room left. The mode is kept as given (0: any characters).
 */
public class LimitedDocument extends javax.swing.text.PlainDocument {

    private static final long serialVersionUID = 1L;
    private final int maxLength;
    private final int mode;

    protected LimitedDocument() {
        this(Integer.MAX_VALUE, 0);
    }

    public LimitedDocument(int maxLength, int mode) {
        this.maxLength = maxLength;
        this.mode = mode;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
    }
}
