/*
 * One-method interface: reject, with no arguments or result.
 */
package so.rmi.transport;


public interface Handler {

    void reject();
}
