/*
 * A multi-column restriction chained after an earlier restriction, so that a row must pass both.
 */
package so.kernel.client.lookup;

public class SMestedCmpColumnRestrict extends SCmpColumnRestrict {

    private final Restrict previous;

    public SMestedCmpColumnRestrict(final Restrict previous, String[] columnNames, final Comparison singleCmp, final Object[] vals1, final Object[] vals2) {
        super(columnNames, singleCmp, vals1, vals2);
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
        // The earlier restriction is checked first and short-circuits. previous must be non-null
        // or this throws a NullPointerException.
        return previous.allow(row) && super.allow(row);
    }

}
