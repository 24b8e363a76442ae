/*
 * Limits a Swing text document to decimal numbers within a DecimalFormat's digit limits;
 * insertString tests the text the insert would produce and inserts only when accepts passes it.
 */
package so.kernel.core.client.facets;

import java.text.DecimalFormat;
import java.util.function.IntPredicate;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that takes only a decimal number within the format's digits: an optional minus,
 * at most getMaximumIntegerDigits digits, the format's decimal separator and at most
 * getMaximumFractionDigits digits after it.
 */
public class DecimalDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;
    private final DecimalFormat format;

    public DecimalDocument(DecimalFormat format) {
        this.format = format;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        String cur = getText(0, getLength());
        // For example, inserting "5" at offset 2 into "12.3" tests "125.3".
        if (accepts(cur.substring(0, offs) + str + cur.substring(offs))) {
            super.insertString(offs, str, a);
        }
    }

    boolean accepts(String text) {
        char sep = format.getDecimalFormatSymbols().getDecimalSeparator();
        // Only one leading minus is stripped, so "-" alone or empty text passes, letting partial
        // input be typed.
        String t = text.startsWith("-") ? text.substring(1) : text;
        // A second separator lands in the fraction and fails the digit test.
        int dot = t.indexOf(sep);
        String whole = dot < 0 ? t : t.substring(0, dot);
        String fraction = dot < 0 ? "" : t.substring(dot + 1);
        IntPredicate digit = new IntPredicate() {
            public boolean test(int c) {
                return Character.isDigit(c);
            }
        };
        // With 3 integer and 2 fraction digits, "123.45" passes while "1234" and "1.234" fail; a
        // format with no fraction digits rejects any separator.
        return whole.chars().allMatch(digit) && fraction.chars().allMatch(digit)
                && whole.length() <= format.getMaximumIntegerDigits()
                && (dot < 0 || format.getMaximumFractionDigits() > 0)
                && fraction.length() <= format.getMaximumFractionDigits();
    }
}
