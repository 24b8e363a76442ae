package so.aref;

/**
 * A table of an aref: see AbstractArefObject, its implementation.
 */
public interface ArefObject {

    /** Can the rows be sorted on the column? */
    boolean supportSort(int column);
}
