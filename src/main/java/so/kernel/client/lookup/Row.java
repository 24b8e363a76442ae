/*
 * One table row whose values are read by column name.
 */
package so.kernel.client.lookup;


public interface Row {

    Object get(String columnName);
}
