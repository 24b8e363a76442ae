/*
 * Java RMI remote interface for the server; every method declares RemoteException, so any call may
 * fail in transport and callers must handle it.
 */
package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface ServerHandler extends Remote {

    BrokerHandler login(UserId userId, boolean relogin, Map<String,Object> seInfo) throws RemoteException;

    byte[] getBundle(String bundle, Locale locale, byte[] hash) throws RemoteException;

    Properties loadClientProperties() throws RemoteException;

    CommonFormatDictionary loadFormatDictionary(byte[] hash) throws RemoteException;

    Set<X509Certificate> getTrustedKeyStore() throws RemoteException;

    /**
     * Takes the current BrokerHandler and both passwords as char arrays, and returns a
     * BrokerHandler.
     */
    BrokerHandler changePass(BrokerHandler broker, UserId userId, byte[] wildcard, char[] oldPass, char[] newPass) throws RemoteException;
}
