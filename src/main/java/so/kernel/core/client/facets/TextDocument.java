package so.kernel.core.client.facets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import so.kernel.core.format.TextPatternFormatter;

/**
 * A one-line document whose text is kept to a text pattern (see TextPatternFormatter): typing
 * that the pattern does not take is dropped, literals are put in.
 */
public class TextDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;
    private final TextPatternFormatter formatter;

    public TextDocument(TextPatternFormatter formatter) {
        this.formatter = formatter;
    }

    /** Line breaks are dropped here; TextAreaDocument keeps them. */
    protected String clean(String str) {
        return str.replace("\r", "").replace("\n", "");
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        String cur = getText(0, getLength());
        String proposed = cur.substring(0, offs) + clean(str) + cur.substring(offs);
        String formatted = formatter == null ? proposed : formatter.formatString(proposed);
        if (formatted.equals(proposed)) {
            super.insertString(offs, clean(str), a);
        } else if (!formatted.equals(cur)) {
            super.remove(0, getLength());
            super.insertString(0, formatted, a);
        }
    }
}
