/*
 * A single-column restriction chained after an earlier one. A row passes only if the earlier
 * restriction and this column's check both allow it.
 */
package so.kernel.client.lookup;

public class SNestedColumnRestrict extends SColumnRestrict {
    private final Restrict previous;

    public SNestedColumnRestrict(final Restrict previous, String columnName, final Comparison cond, final Object val1, final Object val2) {
        super(columnName, cond, val1, val2);
        this.previous = previous;
    }

    public SNestedColumnRestrict(final Restrict previous, String columnName, final Comparison cond, final Object val1) {
        super(columnName, cond, val1);
        this.previous = previous;
    }

    @Override
    public boolean isNested() {
        return true;
    }

    @Override
    public Restrict getPreviousRestrict() {
        return this.previous;
    }

    @Override
    public boolean allow(final Row row) {
        // The earlier restriction runs first. super.allow may take its compare() path when val1 is
        // Comparable.
        return previous.allow(row) && super.allow(row);
    }

}
