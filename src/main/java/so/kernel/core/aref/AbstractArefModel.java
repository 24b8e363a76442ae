package so.kernel.core.aref;

import so.aref.AbstractArefObject;
import so.aref.ArefObject;
import so.kernel.core.ht.DefaultHistorizeModel;

/**
 * Table model of an aref table (an AbstractArefObject), read as a historized table.
 */
public abstract class AbstractArefModel extends DefaultHistorizeModel implements ArefModel {

    /**
     * The second argument is not used (callers pass null).
     */
    public AbstractArefModel(ArefObject object, Object second) {
        super((AbstractArefObject) object, second);
    }
}
