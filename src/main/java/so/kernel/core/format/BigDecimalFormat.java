package so.kernel.core.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A DecimalFormat that parses to BigDecimal, so no digits are lost.
 */
public class BigDecimalFormat extends DecimalFormat {

    private static final long serialVersionUID = 1L;

    public BigDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
        super(pattern, symbols);
        setParseBigDecimal(true);
    }
}
