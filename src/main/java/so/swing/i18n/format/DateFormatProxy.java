package so.swing.i18n.format;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date format for a locale, made from a SimpleDateFormat pattern or from DateFormat styles
 * (a negative time style: date only). Parsing is strict and answers null for bad text.
 */
public class DateFormatProxy {

    private final DateFormat format;

    public DateFormatProxy(String pattern, Locale locale) {
        format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
    }

    public DateFormatProxy(int dateStyle, int timeStyle, Locale locale) {
        format = timeStyle < 0 ? DateFormat.getDateInstance(dateStyle, locale)
                : DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        format.setLenient(false);
    }

    public String format(Date date) {
        return date == null ? "" : format.format(date);
    }

    /** The date of the whole text, or null when the text is empty or not a date. */
    public Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        Date d = format.parse(text.trim(), pos);
        return pos.getIndex() == text.trim().length() ? d : null;
    }
}
