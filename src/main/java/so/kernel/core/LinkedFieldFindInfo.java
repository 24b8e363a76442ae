/*
 * Serializable class with no fields and only a no-argument constructor.
 */
package so.kernel.core;

import java.io.Serializable;

public class LinkedFieldFindInfo implements Serializable {

    public LinkedFieldFindInfo() {
    }
}
