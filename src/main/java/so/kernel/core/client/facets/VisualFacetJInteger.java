/*
 * Reads whole numbers from a text field whose document, a DecimalDocument built on a digits-only
 * format, holds typing to at most maxDigits digits. parse then turns the text into an Integer or a
 * Long.
 */
package so.kernel.core.client.facets;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;

import so.kernel.core.DataField;

/**
 * Binds a text field to a whole-number field of at most maxDigits digits (an Integer up to 9
 * digits, else a Long); only such numbers can be typed.
 */
public class VisualFacetJInteger<T extends JTextField> extends VisualFacetJTextComponent<T> {

    private final int maxDigits;
    private boolean blank = true;

    public VisualFacetJInteger(DataField data, T field, int maxDigits) {
        super(data, install(field, maxDigits));
        this.maxDigits = maxDigits;
    }

    private static <T extends JTextField> T install(T field, int maxDigits) {
        // Locale.ROOT symbols make the digits and minus sign the same whatever the user's locale
        // is.
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        f.setMaximumIntegerDigits(maxDigits);
        f.setMaximumFractionDigits(0);
        field.setDocument(new DecimalDocument(f));
        return field;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    @Override
    protected Object parse(String text) {
        // A lone "-" is always an error; empty text is null only while blank is allowed.
        if (text.isEmpty() || text.equals("-")) {
            if (blank && text.isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException(text);
        }
        long v = Long.parseLong(text);
        // With maxDigits 9, "123456789" becomes an Integer; with 10 or more digits a Long is used,
        // since that many digits can exceed the int range. A NumberFormatException from parseLong
        // is an IllegalArgumentException, so the caller marks the error.
        return maxDigits <= 9 ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
    }
}
