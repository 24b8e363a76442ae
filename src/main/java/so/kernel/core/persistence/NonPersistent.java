/*
 * Empty marker interface: implementing it only tags a type.
 */
package so.kernel.core.persistence;


public interface NonPersistent {


}
