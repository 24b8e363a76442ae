package so.aref;

import so.kernel.core.ht.HTObject;

/**
 * An aref table: a historized table that tells which columns it can be sorted on.
 */
public abstract class AbstractArefObject extends HTObject implements ArefObject {

    public AbstractArefObject() {
    }

    public abstract boolean supportSort(int column);
}
