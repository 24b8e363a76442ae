/*
 * Restricts rows on several columns at once, applying one shared comparison to each column with
 * that column's first operand and, when given, second operand. A row is allowed only when every
 * column passes. The fillImpl methods copy the columns, the repeated comparison and the operands
 * into arrays supplied by the caller. Those arrays must hold at least getRank() entries.
 */
package so.kernel.client.lookup;

/**
 * A multi-columns restrict.
 */
public class SCmpColumnRestrict extends AbstractColumnRestrict {

    private final String[] columnNames;
    private final Comparison singleCmp;
    private final Object[] vals1;
    private final Object[] vals2;

    /**
     * The arrays are stored as passed, not copied. vals1, and vals2 when not null, must have at
     * least as many entries as columnNames; vals2 may be null.
     */
    public SCmpColumnRestrict(String[] columnNames, final Comparison singleCmp, final Object[] vals1, final Object[] vals2) {
        this.columnNames = columnNames;
        this.singleCmp = singleCmp;
        this.vals1 = vals1;
        this.vals2 = vals2;
    }

    @Override
    public int getRank() {
        return columnNames.length;
    }

    @Override
    public Comparison getComparation() {
        return singleCmp;
    }

    @Override
    public boolean hasSecondArgument() {
        return !singleCmp.isSingleArgument();
    }

    @Override
    public boolean isNested() {
        return false;
    }

    @Override
    public Restrict getPreviousRestrict() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void fillImpl(String[] columnNames) {
        System.arraycopy(this.columnNames, 0, columnNames, 0, this.columnNames.length);
    }

    @Override
    protected void fillImpl(Comparison[] cmps) {
        // The comparison is written into every slot of the caller's array, not only the first
        // getRank() slots.
        for (int i=0; i<cmps.length; i++) {
            cmps[i] = this.singleCmp;
        }
    }

    @Override
    protected void fillImpl(final Object[] vals1, final Object[] vals2) {
        System.arraycopy(this.vals1, 0, vals1, 0, this.columnNames.length);
        if (vals2 != null) {
            // With no stored second operands, the whole caller array is cleared so that it holds
            // no values from an earlier use.
            if (this.vals2 == null) {
                for (int i=0; i<vals2.length; i++) {
                    vals2[i] = null;
                }
            } else {
                System.arraycopy(this.vals2, 0, vals2, 0, this.columnNames.length);
            }
        }
    }

    @Override
    public boolean allow(final Row row) {
        Object val;
        // Example: columns {a, b}, EQ, vals1 {1, 2}. A row with a=1 and b=3 fails at i=1, and the
        // loop stops at the first failing column.
        if (vals2 != null) {
            for (int i=0; i<columnNames.length; i++) {
                val = row.get(columnNames[i]);
                if (!singleCmp.test(val, vals1[i], vals2[i])) {
                    return false;
                }
            }
        } else {
            for (int i=0; i<columnNames.length; i++) {
                val = row.get(columnNames[i]);
                if (!singleCmp.test(val, vals1[i], null)) {
                    return false;
                }
            }
        }
        return true;
    }

}
