package so.kernel.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a lookup combo: column names with their widths in the popup, the column the
 * items are sorted on, the popup width and the longest text the editor takes (-1: no limit).
 * Definition syntax (see FormatDictionary): {@code fieldLength;sortColumn;width;name:width,...},
 * e.g. {@code 10;code;300;code:80,name:220}.
 */
public class KLookupModel {

    private int fieldLength = -1;
    private String sortColumnName;
    private int width;
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> widths = new ArrayList<Integer>();

    /** A lookup of the one column, 100 px wide, sorted on it. */
    public KLookupModel(String columnName) {
        sortColumnName = columnName;
        names.add(columnName);
        widths.add(100);
        width = 100;
    }

    private KLookupModel() {
    }

    /** Reads a definition; a text that is not one is taken as a single column name. */
    public static KLookupModel parse(String definition) {
        String[] parts = definition.split(";", -1);
        if (parts.length != 4) {
            return new KLookupModel(definition);
        }
        KLookupModel m = new KLookupModel();
        m.fieldLength = Integer.parseInt(parts[0].trim());
        m.sortColumnName = parts[1].trim();
        m.width = Integer.parseInt(parts[2].trim());
        for (String col : parts[3].split(",")) {
            int colon = col.indexOf(':');
            m.names.add(col.substring(0, colon).trim());
            m.widths.add(Integer.valueOf(col.substring(colon + 1).trim()));
        }
        return m;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public String getSortColumnName() {
        return sortColumnName;
    }

    public int getWidth() {
        return width;
    }

    public int size() {
        return names.size();
    }

    public int getColWidth(int column) {
        return widths.get(column);
    }

    public String getColumnName(int column) {
        return names.get(column);
    }
}
