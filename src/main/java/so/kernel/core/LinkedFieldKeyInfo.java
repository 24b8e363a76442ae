/*
 * Serializable class holding no state; its constructor takes no arguments.
 */
package so.kernel.core;

import java.io.Serializable;

public class LinkedFieldKeyInfo implements Serializable {

    public LinkedFieldKeyInfo() {
    }
}
