package so.kernel.client.lookup;

/**
 * Comparison operator of a column restrict. test tells whether a row value passes; compare gives 0
 * when it passes, below 0 when it lies before the accepted range and above 0 when it lies after
 * it (a null value lies before any other).
 */
public enum Comparison {

    EQ, NE, LT, LE, GT, GE,
    /** arg1 &lt;= value &lt;= arg2 */
    BETWEEN;

    /**
     * True when the second argument is unused, i.e. for every operator but BETWEEN.
     */
    public boolean isSingleArgument() {
        return this != BETWEEN;
    }

    public boolean test(Object value, Object arg1, Object arg2) {
        switch (this) {
            case EQ:
                return value == null ? arg1 == null : value.equals(arg1);
            case NE:
                return !EQ.test(value, arg1, arg2);
            default:
                return compare(value, arg1, arg2) == 0;
        }
    }

    public int compare(Object value, Object arg1, Object arg2) {
        int c = order(value, arg1);
        switch (this) {
            case EQ:
                return c;
            case NE:
                return c == 0 ? 1 : 0;
            case LT:
                return c < 0 ? 0 : 1;
            case LE:
                return c <= 0 ? 0 : 1;
            case GT:
                return c > 0 ? 0 : -1;
            case GE:
                return c >= 0 ? 0 : -1;
            default:
                return c < 0 ? -1 : (order(value, arg2) > 0 ? 1 : 0);
        }
    }

    /**
     * Natural order when b is of a's class, otherwise the order of the string forms.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
