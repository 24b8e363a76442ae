/*
 * Listener callbacks for a server connection's connect, disconnect, login and logoff; each
 * receives the connection concerned.
 */
package so.kernel.core.events.special;

import so.kernel.core.ConnectionToServer;

public interface ConnectionToServerListener {

    void connect(ConnectionToServer connection);

    void disconnect(ConnectionToServer connection);

    void login(ConnectionToServer connection);

    void logoff(ConnectionToServer connection);
}
