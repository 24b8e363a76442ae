package so.kernel.core.aref;

import javax.swing.table.TableModel;

/**
 * Table model of an aref.
 */
public interface ArefModel extends TableModel {
}
