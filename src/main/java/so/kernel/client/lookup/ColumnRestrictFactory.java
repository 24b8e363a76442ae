package so.kernel.client.lookup;

public class ColumnRestrictFactory {

    protected ColumnRestrictFactory() {
    }

    /**
     * A restrict on one column (column cmp value); with a previous restrict it is nested on it, so
     * a row must pass both.
     */
    public static Restrict create(Restrict previous, String columnName, Comparison cmp, Object value) {
        if (previous == null) {
            return new SColumnRestrict(columnName, cmp, value);
        }
        return new SNestedColumnRestrict(previous, columnName, cmp, value);
    }
}
