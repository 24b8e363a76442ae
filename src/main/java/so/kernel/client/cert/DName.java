/*
 * Parses distinguished-name text into a map from a fixed set of attribute keywords to unescaped
 * values, and writes it back as keyword=value text. The text can also come from the name of a
 * Principal, or from DER-encoded bytes read through X500Principal. parse walks the string with
 * findNextSeparatorIndex, cutting it at each comma or semicolon that lies outside quotes and
 * escapes. Each piece goes to initAttributePair, which checks the value with parseSpecialChars and
 * strips escapes with cleanEscaping. Keys outside the keyword list are reported on standard output
 * and dropped. An instance built from a name is read only once parsing ends, so only one made with
 * the no-argument constructor accepts set and remove.
 */
package so.kernel.client.cert;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class DName implements Principal {

    /**
     * Keywords that parsing keeps, matched case-sensitively. The list also fixes the order in
     * which getName writes them, whatever the order of the input.
     */
    private static final List<String> RFC2253KEYWORKS = Arrays.asList(new String[] { "CN", "L", "ST", "O", "OU", "C",
            "STREET", "DC", "UID", "EMAILADDRESS" });
    private static final char PLUS_SIGN = '+';
    private static final char EQUAL = '=';
    private static final char DOUBLE_QOUTE = '\"';
    private static final char GT = '>';
    private static final char LT = '<';
    private static final char NUMBER_SIGN = '#';
    private static final char COMA_SEPARATOR = ',';
    private static final char SEMICOLON_SEPARATOR = ';';
    private static final char ESCAPE = '\\';

    /**
     * One value per keyword; a keyword repeated in the input keeps its last value, since each pair
     * is put in turn.
     */
    private final Map<String, String> items = new HashMap<String, String>();

    /**
     * Becomes true at the end of parse, even for an empty name, after which set and remove throw
     * IllegalStateException.
     */
    private boolean readOnly = false;

    public DName() {
    }

    /**
     * Throws IllegalArgumentException when a pair lacks an equals sign, when a value breaks the
     * quoting or escaping rules, or when too many quotes come before a separator.
     */
    public DName(String name) {
        parse(name);
    }

    public DName(Principal name) {
        parse(name.getName());
    }

    /**
     * The bytes are read as a DER encoding by X500Principal, whose getName gives the RFC 2253
     * string that is then parsed.
     */
    public DName(byte[] name) {
        this(new X500Principal(name));
    }

    public String get(String tag) {
        return items.get(tag);
    }

    public void set(String tag, String value) {
        if (readOnly)
            throw new IllegalStateException("The object is read only");

        items.put(tag, value);
    }

    public void remove(String tag) {
        if (readOnly)
            throw new IllegalStateException("The object is read only");

        items.remove(tag);
    }

    /**
     * Keys come in HashMap iteration order, not in keyword order; getName gives ordered output.
     */
    public String[] getTags() {
        List<String> tags = new ArrayList<String>();
        for (String tag : items.keySet()) {
            tags.add(tag);
        }
        return tags.toArray(new String[tags.size()]);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return getName(COMA_SEPARATOR);
    }

    public String getNameMultiLines() {
        return getName('\n');
    }

    /**
     * Appends each present keyword in list order, with the separator between entries and none
     * before the first. Example: items O=x and CN=a with a comma give CN=a,O=x. Values are written
     * as stored, without re-escaping, and an empty map gives an empty string.
     */
    public String getName(char separator) {
        StringBuilder sb = new StringBuilder();

        for (String keyword : RFC2253KEYWORKS) {
            String val = items.get(keyword);
            if (val != null) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(keyword).append(EQUAL).append(val);
            }
        }

        return sb.toString();
    }

    /**
     * Runs getName back through X500Principal, so only listed keywords, in list order, reach the
     * encoding.
     */
    public byte[] getEncoded() {
        X500Principal x500 = new X500Principal(getName());
        return x500.getEncoded();
    }

    /**
     * Example: for CN=a, O=b the separator is found at 4, so the pair CN=a is handled and O=b
     * remains. The next search returns -1, and O=b becomes the last pair.
     */
    private void parse(String name) {
        // The start from RFC 2253
        // distinguishedName = [ name ]
        // name = { relativeDistinguishedName separator }

        String dnString = name.trim();

        while (dnString.length() > 0) {
            // relativeDistinguishedName = {attributeTypeAndValue PLUS}
            // attributeTypeAndValue = attributeType EQUAL attributeValue
            int nextSeparator = findNextSeparatorIndex(dnString);
            String nextAttrubutePair = null;
            if (nextSeparator == -1) {
                nextAttrubutePair = dnString.trim();
                dnString = "";
            } else if (nextSeparator == 0) {
                // A leading separator is skipped and the loop restarts. If it is the only
                // character left, parsing stops with the pairs found so far.
                if (dnString.length() == 1) {
                    // We found an empty attribute/value pair - this is an error
                    break;
                }
                dnString = dnString.substring(1, dnString.length()).trim();
                continue;
            } else {
                nextAttrubutePair = dnString.substring(0, nextSeparator).trim();
            }

            // Start for next loop
            if (nextSeparator + 1 < dnString.length()) {
                dnString = dnString.substring(nextSeparator + 1).trim();
            } else {
                dnString = "";
            }

            initAttributePair(nextAttrubutePair);
        }

        // Set then readOnly is true when the initialization is complete.
        readOnly = true;
    }

    /**
     * Splits at the first equals sign. In O=a\=b the key is O and the value is a\=b, which passes
     * because its second equals sign is escaped and is stored as a=b.
     */
    private void initAttributePair(String attributePair) throws IllegalArgumentException {
        // extract the next attribute and value
        int nextEqual = attributePair.indexOf(EQUAL);
        if (nextEqual == -1) {
            throw new IllegalArgumentException("Wrong format of distinguished name");
        }

        String attributeKey = attributePair.substring(0, nextEqual).trim();
        // The key must match a list entry exactly, so a lowercase cn is skipped like any unknown
        // key.
        if (RFC2253KEYWORKS.contains(attributeKey)) {
            String attributeValue = attributePair.substring(nextEqual + 1).trim();

            // A value opening with a quote must also close with one. It is checked in quoted mode,
            // where separators and +, =, <, > and # are allowed unescaped.
            if (attributeValue.charAt(0) == DOUBLE_QOUTE) {
                // Check the attribute valure by RFC22 rules
                // attributeValue = string / quotestring / hexstring
                if ((attributeValue.charAt(attributeValue.length() - 1) != DOUBLE_QOUTE)
                        || (!parseSpecialChars(attributeValue, true))) {
                    throw new IllegalArgumentException("Wrong format of distinguished name");
                }
                items.put(attributeKey, cleanEscaping(attributeValue));
            } else {
                if (!parseSpecialChars(attributeValue, false)) {
                    throw new IllegalArgumentException("Wrong format of distinguished name");
                }
                items.put(attributeKey, cleanEscaping(attributeValue));

            }
        } else {
            // isOID only picks the message; both kinds of key are dropped.
            if (isOID(attributeKey)) {
                System.out.println("Skip unsupported OID key " + attributeKey);
            } else {
                System.out.println("Skip unsupported key " + attributeKey);
            }
        }
    }

    /**
     * Accepts only text that Integer.parseInt reads as zero or more; empty text and values beyond
     * int range give false.
     */
    private boolean checkNumber(String s) {
        try {
            int val = Integer.parseInt(s);
            return val >= 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Example: OID.2.5.4.3 loses its prefix and each of 2, 5, 4 and 3 passes, giving true. 2.5.
     * fails on its empty last part, and 2.x fails on x. A single number with no dot also counts.
     */
    private boolean isOID(String val) {
        if (val == null || val.trim().length() == 0) {
            return false;
        }

        if (val.startsWith("OID.")) {
            val = val.substring("OID.".length());
        }

        int begin = 0;
        int end = val.indexOf('.');
        while (end != -1) {
            String s = val.substring(begin, end);
            if (!checkNumber(s)) {
                return false;
            }
            begin = end + 1;
            end = val.indexOf('.', begin);
        }
        end = val.length();
        String s = val.substring(begin, end);
        return checkNumber(s);

    }

    /**
     * Counts quotes before each candidate separator. With 0 or 2 the separator is outside quotes.
     * With 1 the search goes on after it, and more than 2 throws. Example: in CN="a,b",O=x the
     * comma at 5 follows one quote and is skipped, while the comma at 8 follows two and is
     * returned. A separator after an odd run of backslashes is escaped and skipped too, as the
     * comma in O=a\,b. An unclosed quote leads to -1, so the rest becomes one pair.
     */
    private int findNextSeparatorIndex(String source) {

        int currentSeparator = -1;
        int index = 0;
        boolean inQuatation = true;
        while (inQuatation) {
            currentSeparator = findNextSeparatorIndex(source, index);
            // A separator at index 0 is returned as is, without the quote checks, and -1 ends the
            // search.
            if (currentSeparator > 0) {
                int quoteCount = 0;
                for (int i = 0; i < currentSeparator; i++) {
                    // Quotes are counted from the start of the string on each round; a quote right
                    // after a backslash is not counted.
                    if (source.charAt(i) == DOUBLE_QOUTE && (i == 0 || source.charAt(i) == DOUBLE_QOUTE && source.charAt(i - 1) != ESCAPE)) {
                        quoteCount++;
                    }
                }
                int escapeCount = 0;
                // Counts the backslashes directly before the separator; an odd run means the
                // separator itself is escaped.
                while (escapeCount < currentSeparator && source.charAt(currentSeparator - 1 - escapeCount) == ESCAPE) {
                    escapeCount++;
                }

                if ((quoteCount == 0 || quoteCount == 2) && escapeCount % 2 == 0) {
                    inQuatation = false;
                } else if (quoteCount == 1 || escapeCount % 2 != 0) {
                    if (source.length() > currentSeparator) {
                        // The next round recounts quotes from the start, so the separator after a
                        // closing quote sees two and is returned.
                        index = currentSeparator + 1;
                    } else {
                        throw new IllegalArgumentException("Wrong format of distinguished name!");
                    }
                } else {
                    throw new IllegalArgumentException("Wrong format of distinguished name!");
                }
            } else {
                inQuatation = false;
            }
        }
        return currentSeparator;
    }

    /**
     * Returns whichever of comma or semicolon comes first from startFrom, or -1 when neither
     * occurs. The two indexes are equal only when both are -1. Example: in a;b,c from 0 the result
     * is 1.
     */
    private int findNextSeparatorIndex(String source, int startFrom) {
        int index = -1;

        int nextComma = source.indexOf(COMA_SEPARATOR, startFrom);
        int nextSemiColon = source.indexOf(SEMICOLON_SEPARATOR, startFrom);

        if (nextComma != nextSemiColon) {
            if (nextSemiColon < 0) {
                index = nextComma;
            } else if (nextComma < 0) {
                index = nextSemiColon;
            } else {
                index = Math.min(nextComma, nextSemiColon);
            }
        } else {
            index = nextComma;
        }

        return index;
    }

    /**
     * Returns false when +, =, <, > or # appears unescaped outside quotes, or when a backslash
     * precedes an ordinary character. It also returns false when the value ends with an odd run of
     * backslashes, or when a quoted value has an unescaped inner quote. Example: a\+b passes, a+b
     * fails and a\b fails. Escaped separators pass too, as in a\,b.
     */
    private boolean parseSpecialChars(String source, boolean inQuotation) {

        int escapeCount = 0;

        for (int i = 0; i < source.length(); i++) {

            char currentChar = source.charAt(i);

            switch (currentChar) {
                case DOUBLE_QOUTE:
                    // A quote at either end is taken as a delimiter. Inside a quoted value, a
                    // quote needs an odd backslash run before it.
                    if (i == 0 || i == source.length() - 1) {
                    } else if (inQuotation && escapeCount % 2 == 0) {
                        return false;
                    }

                    escapeCount = 0;
                    break;

                case PLUS_SIGN:
                case COMA_SEPARATOR:
                case SEMICOLON_SEPARATOR:
                case EQUAL:
                case LT:
                case GT:
                case NUMBER_SIGN:
                    if (inQuotation || escapeCount % 2 != 0) {
                        ; // Nothing
                    } else {
                        return false;
                    }
                    escapeCount = 0;
                    break;

                case ESCAPE:
                    // In quoted mode a pair of backslashes is one escaped backslash, so the run
                    // resets and the next character is not treated as escaped.
                    escapeCount++;
                    if (inQuotation && escapeCount % 2 == 0) {
                        escapeCount = 0;
                    }
                    break;
                default:
                    // An ordinary character after an odd backslash run is an unknown escape and
                    // fails the value.
                    if (escapeCount % 2 != 0) {
                        return false;
                    }
                    escapeCount = 0;
                    ;
            }
        }

        // A trailing odd run has nothing left to escape, so a value ending in a single backslash
        // fails.
        return escapeCount % 2 == 0;
    }

    /**
     * Drops every backslash, using it only to decide whether the next quote is kept. In a value
     * that opens with a quote, unescaped quotes stay, the enclosing pair included, so a quoted a,b
     * is stored with its quotes. In other values only escaped quotes stay. Example: a\,b becomes
     * a,b.
     */
    private String cleanEscaping(String source) {
        StringBuffer result = new StringBuffer();
        boolean inQuotation = false;
        boolean isPrevIsExcape = false;
        for (int i = 0; i < source.length(); i++) {
            char currentChar = source.charAt(i);
            if (currentChar == '\"') {
                if (i == 0) {
                    inQuotation = true;
                }
                if ((inQuotation && !isPrevIsExcape) || (!inQuotation && isPrevIsExcape)) {
                    result.append(currentChar);
                }
                isPrevIsExcape = false;
            } else if (currentChar == '\\') {
                isPrevIsExcape = true;
            } else {
                result.append(currentChar);
                isPrevIsExcape = false;
            }
        }

        return result.toString();
    }
}
