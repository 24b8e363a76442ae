package so.kernel.client;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.format.BigDecimalFormat;
import so.kernel.core.format.TextPatternFormatter;
import so.swing.i18n.format.DateFormatProxy;

/**
 * The client's formats, by name, from the server's format dictionary
 * (ConnectionToServerImpl.loadFormatDictionary). Each entry maps a name to a definition
 * {@code [kind:]body}; the kind prefix is optional and only documents the entry, the getter
 * called decides how the body is read:
 * <ul>
 * <li>{@code text:} a TextPatternFormatter pattern ({@code 30}, {@code 5x40}, a mask such as
 * {@code 99-999});</li>
 * <li>{@code number:} and {@code decimal:} a DecimalFormat pattern ({@code #,##0.00}), decimal
 * ones parsed to BigDecimal;</li>
 * <li>{@code date:} a SimpleDateFormat pattern ({@code yyyy-MM-dd});</li>
 * <li>{@code lookup:} {@code fieldLength;sortColumn;width;name:width,...} (see KLookupModel).</li>
 * </ul>
 * A name the dictionary lacks is read as the body itself. Without a connection the dictionary is
 * empty (and asked again next time).
 */
public class FormatDictionary {

    private static FormatDictionary instance;
    private final Map<String, String> formats;

    public FormatDictionary(CommonFormatDictionary dictionary) {
        formats = dictionary == null ? Collections.<String, String>emptyMap() : dictionary.getFormats();
    }

    public static synchronized FormatDictionary getInstance() {
        if (instance == null) {
            ConnectionToServer c = DesktopMain.getConnection();
            if (!(c instanceof ConnectionToServerImpl) || !c.isConnected()) {
                return new FormatDictionary(null);
            }
            try {
                instance = new FormatDictionary(((ConnectionToServerImpl) c).loadFormatDictionary(null));
            } catch (Exception ex) {
                return new FormatDictionary(null);
            }
        }
        return instance;
    }

    /** Forgets the loaded dictionary (after a new login). */
    public static synchronized void reset() {
        instance = null;
    }

    private String body(String name) {
        String def = formats.get(name);
        if (def == null) {
            return name;
        }
        int colon = def.indexOf(':');
        return colon > 0 && def.substring(0, colon).matches("text|number|decimal|date|lookup") ? def.substring(colon + 1) : def;
    }

    private static Locale locale() {
        Locale l = DesktopMain.currentLocale();
        return l == null ? Locale.getDefault() : l;
    }

    public TextPatternFormatter getTextFormat(String pattern) {
        return new TextPatternFormatter(body(pattern));
    }

    public DecimalFormat getNumericFormat(String pattern) {
        return new DecimalFormat(body(pattern), DecimalFormatSymbols.getInstance(locale()));
    }

    public DecimalFormat getBigDecimalFormat(String pattern) {
        return new BigDecimalFormat(body(pattern), DecimalFormatSymbols.getInstance(locale()));
    }

    public Object getDateFormat(String pattern) {
        return new DateFormatProxy(body(pattern), locale());
    }

    public KLookupModel getLookupFormat(String pattern) {
        return KLookupModel.parse(body(pattern));
    }
}
