package so.kernel.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reference table as the server sends it: its version and its rows, each a DataSet whose fields
 * are the columns.
 */
public class ReferenceObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int version;
    private final ArrayList<DataSet> rows;

    public ReferenceObject(int version, List<DataSet> rows) {
        this.version = version;
        this.rows = new ArrayList<DataSet>(rows);
    }

    public int getVersion() {
        return version;
    }

    public List<DataSet> getRows() {
        return rows;
    }
}
