package so.kernel.core;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of a reference table: one row per DataSet of the ReferenceObject, the columns named
 * after the first row's fields (a row without a field of that name gives null).
 */
public class DefaultReferenceModel extends AbstractTableModel {

    private ReferenceObject reference;
    private List<String> columns;

    /**
     * The second argument is not used (callers pass null).
     */
    public DefaultReferenceModel(ReferenceObject reference, Object second) {
        setReference(reference);
    }

    /**
     * Replaces the rows (a newer version of the reference); the listeners are told.
     */
    public void setReference(ReferenceObject reference) {
        this.reference = reference;
        List<DataSet> rows = reference.getRows();
        columns = rows.isEmpty() ? new ArrayList<String>() : rows.get(0).getNames();
        fireTableStructureChanged();
    }

    /**
     * The column's values of all rows as text (null stays null), in an array like
     * List.toArray(a).
     */
    public Object toDataColumnArray(String columnName, String[] a) {
        List<String> values = new ArrayList<String>();
        for (DataSet row : reference.getRows()) {
            DataField field = row.getField(columnName);
            Object content = field == null ? null : field.getContent();
            values.add(content == null ? null : content.toString());
        }
        return values.toArray(a);
    }

    public int getRowCount() {
        return reference.getRows().size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column);
    }

    public Object getValueAt(int row, int column) {
        DataField field = reference.getRows().get(row).getField(columns.get(column));
        return field == null ? null : field.getContent();
    }
}
