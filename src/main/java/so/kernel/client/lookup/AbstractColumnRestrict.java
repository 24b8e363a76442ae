package so.kernel.client.lookup;

/**
 * A restrict comparing getRank() columns. The public getters return arrays of getRank() slots,
 * filled by the subclass hooks: slot i holds column i's name, comparison and values.
 */
public abstract class AbstractColumnRestrict implements Restrict {

    public AbstractColumnRestrict() {
    }

    public abstract int getRank();

    public abstract Comparison getComparation();

    public abstract boolean hasSecondArgument();

    public abstract boolean isNested();

    public abstract Restrict getPreviousRestrict();

    public String[] getColumnNames() {
        String[] columnNames = new String[getRank()];
        fillImpl(columnNames);
        return columnNames;
    }

    public Comparison[] getComparisons() {
        Comparison[] cmps = new Comparison[getRank()];
        fillImpl(cmps);
        return cmps;
    }

    public Object[] getFirstValues() {
        Object[] vals1 = new Object[getRank()];
        fillImpl(vals1, null);
        return vals1;
    }

    /**
     * Slots of columns without a second value hold null.
     */
    public Object[] getSecondValues() {
        Object[] vals2 = new Object[getRank()];
        fillImpl(new Object[getRank()], vals2);
        return vals2;
    }

    protected abstract void fillImpl(String[] columnNames);

    protected abstract void fillImpl(Comparison[] cmps);

    /**
     * vals2 may be null: then only the first values are written.
     */
    protected abstract void fillImpl(Object[] vals1, Object[] vals2);
}
