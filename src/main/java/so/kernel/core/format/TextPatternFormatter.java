package so.kernel.core.format;

import so.util.nshaper.NumericalShape;

/**
 * Formats typed text after a text pattern. A pattern is one of:
 * <ul>
 * <li>{@code N} (a number): up to N characters of any kind;</li>
 * <li>{@code RxC} (e.g. {@code 5x40}): a memo of R rows of C characters, at most R*C;</li>
 * <li>a mask, one position per character: {@code 9} a digit, {@code A} a letter, {@code U} a
 * letter shown upper-case, {@code X} any character; any other character is a literal that is
 * put in by itself (e.g. {@code 99-999}).</li>
 * </ul>
 */
public class TextPatternFormatter {

    private final String mask;
    private final int charCount;
    private final int rows;
    private final int lineChars;

    protected TextPatternFormatter() {
        this("");
    }

    public TextPatternFormatter(String pattern) {
        String p = pattern == null ? "" : pattern.trim();
        if (p.matches("\\d+")) {
            mask = null;
            charCount = Integer.parseInt(p);
            rows = 0;
            lineChars = 0;
        } else if (p.matches("\\d+x\\d+")) {
            mask = null;
            rows = Integer.parseInt(p.substring(0, p.indexOf('x')));
            lineChars = Integer.parseInt(p.substring(p.indexOf('x') + 1));
            charCount = rows * lineChars;
        } else {
            mask = p.isEmpty() ? null : p;
            charCount = p.isEmpty() ? Integer.MAX_VALUE : p.length();
            rows = 0;
            lineChars = 0;
        }
    }

    public int getRowsNumber() {
        return rows;
    }

    public int getLineCharsNumber() {
        return lineChars;
    }

    /** Patterns carry no digit shape. */
    public NumericalShape getNumericalShape() {
        return null;
    }

    public int getCharCount() {
        return charCount;
    }

    /**
     * The text cut to the pattern: characters a mask position does not accept are dropped and
     * literals are put in, as far as the text reaches.
     */
    public String formatString(String text) {
        if (text == null) {
            return null;
        }
        if (mask == null) {
            return text.length() > charCount ? text.substring(0, charCount) : text;
        }
        StringBuilder out = new StringBuilder();
        int m = 0;
        for (int i = 0; i < text.length() && m < mask.length(); i++) {
            char c = text.charAt(i);
            while (m < mask.length() && isLiteral(mask.charAt(m))) {
                out.append(mask.charAt(m));
                if (c == mask.charAt(m++)) {
                    c = 0;
                    break;
                }
            }
            if (c == 0 || m >= mask.length()) {
                continue;
            }
            char k = mask.charAt(m);
            if (k == 'X' || (k == '9' && Character.isDigit(c)) || ((k == 'A' || k == 'U') && Character.isLetter(c))) {
                out.append(k == 'U' ? Character.toUpperCase(c) : c);
                m++;
            }
        }
        return out.toString();
    }

    private static boolean isLiteral(char k) {
        return k != '9' && k != 'A' && k != 'U' && k != 'X';
    }
}
