package so.kernel.core.client.facets;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import javax.swing.JTextField;

import so.kernel.core.DataField;

/**
 * Binds a text field to a Number field, shown and read with a DecimalFormat. Empty text is null
 * when blank is allowed (the default), else an error; text the format can't read is an error.
 */
public class VisualFacetDecimalNumberFormated<T extends JTextField> extends VisualFacetJTextComponent<T> {

    protected final DecimalFormat format;
    private boolean blank = true;

    public VisualFacetDecimalNumberFormated(DataField data, T field, DecimalFormat format) {
        super(data, field);
        this.format = format;
        updateComponent();
    }

    public void setMinimumFractionDigits(int digits) {
        format.setMinimumFractionDigits(digits);
        updateComponent();
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }

    @Override
    protected Object parse(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            if (blank) {
                return null;
            }
            throw new IllegalArgumentException("empty");
        }
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(t, pos);
        if (n == null || pos.getIndex() != t.length()) {
            throw new IllegalArgumentException(text);
        }
        return n;
    }

    @Override
    protected String format(Object content) {
        return content == null || format == null ? "" : format.format(content);
    }
}
