/*
 * Filter that decides whether a lookup row, read by column name, is offered.
 */
package so.kernel.client.lookup;


public interface Restrict {

    boolean allow(Row row);
}
