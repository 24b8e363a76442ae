/*
 * Restricts rows on one column with a comparison and one or two operands. It either tests the row
 * value directly or uses the comparison's compare result.
 */
package so.kernel.client.lookup;

public class SColumnRestrict extends AbstractColumnRestrict {

    private final String columnName;
    private final Comparison cmp;
    private final Object val1;
    private final Object val2;

    /**
     * The second operand is null, so the comparison gets null as its second argument.
     */
    public SColumnRestrict(String columnName, final Comparison cmp, final Object val1) {
        this(columnName, cmp, val1, null);
    }

    public SColumnRestrict(String columnName, final Comparison cmp, final Object val1, final Object val2) {
        this.columnName = columnName;
        this.cmp = cmp;
        this.val1 = val1;
        this.val2 = val2;
    }

    @Override
    public int getRank() {
        return 1;
    }

    @Override
    public Comparison getComparation() {
        return this.cmp;
    }

    @Override
    public boolean hasSecondArgument() {
        return !cmp.isSingleArgument();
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
    protected void fillImpl(final String[] columnNames) {
        columnNames[0] = this.columnName;
    }

    @Override
    protected void fillImpl(final Comparison[] cmps) {
        cmps[0] = this.cmp;
    }

    @Override
    protected void fillImpl(final Object[] vals1, final Object[] vals2) {
        // Only slot 0 is used because the rank is always 1. vals2 may be null, and then only vals1
        // is filled.
        vals1[0] = this.val1;
        if (vals2 != null) {
            vals2[0] = this.val2;
        }
    }

    @Override
    public boolean allow(final Row row) {
        // When val1 is Comparable, a row is allowed only if compare() returns 0, so the result
        // depends on Comparison.compare rather than Comparison.test.
        if (wantSort()) {
            return this.compare(row) == 0;
        } else {
            Object v = row.get(this.columnName);
            return cmp.test(v, val1, val2);
        }
    }

    public boolean wantSort() {
        // The choice depends only on the type of the first operand.
        return val1 instanceof Comparable;
    }

    public String sortColumn() {
        return this.columnName;
    }

    public int compare(final Row row) {
        Object v = row.get(this.columnName);
        return cmp.compare(v, val1, val2);
    }
}
