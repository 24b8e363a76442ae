package so.kernel.client;

/**
 * Digits and behaviour of a numeric field: integer and fraction digits, whether the value is kept
 * as text (string mode), whether it may be blank and whether it is right-justified.
 */
public class KNumericFormat {

    private final int integer;
    private final int decimal;
    private final boolean strMode;
    private final boolean blank;
    private final boolean rightJustified;

    public KNumericFormat(int integer, int decimal, boolean strMode, boolean blank, boolean rightJustified) {
        this.integer = integer;
        this.decimal = decimal;
        this.strMode = strMode;
        this.blank = blank;
        this.rightJustified = rightJustified;
    }

    public int getInteger() {
        return integer;
    }

    public int getDecimal() {
        return decimal;
    }

    public boolean isStrMode() {
        return strMode;
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean getRightJustifed() {
        return rightJustified;
    }
}
