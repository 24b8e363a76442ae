/*
 * Keeps a client's link to a remote server: an RMI name lookup yields a server handle, and login
 * yields a per-user broker handle that most calls go through. Nearly every call records the
 * activity time, holds a PleaseWait section, fetches the handle with short retries, and on
 * NoSuchObjectException runs reinit to reconnect and log in again before calling itself once more.
 * Some reads are answered first from a response fetched once after login. Transaction calls pass
 * through static per-id gates. A timer probe that finds the link broken starts a screen-saver
 * recovery that waits for reconnection and the user's password.
 */
package so.kernel.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import so.i18n.IntlObj;
import so.i18n.cache.Resource;
import so.kernel.client.cache.LocalCache;
import so.kernel.client.cache.ReferenceCacheImpl;
import so.kernel.client.callback.Callback;
import so.kernel.client.screensaver.ScreenSaverCurtain;
import so.kernel.client.screensaver.ScreenSaverPane;
import so.kernel.client.screensaver.ScreenSaverRegistryImpl;
import so.kernel.client.skinParsers.KeyboardShortcutParser;
import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.BrokerHandler;
import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.KernelEvent;
import so.kernel.core.LinkedFieldFindInfo;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.Operation;
import so.kernel.core.Operations;
import so.kernel.core.ReferenceObject;
import so.kernel.core.ServerHandler;
import so.kernel.core.SingleRemoteRequest;
import so.kernel.core.SingleRemoteResponse;
import so.kernel.core.Transaction;
import so.kernel.core.UserId;
import so.kernel.core.cache.Util;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.special.ConnectionToServerListener;
import so.kernel.core.exceptions.ExpirePasswordException;
import so.kernel.core.exceptions.SEException;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.CertPaths;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.DetailInfo;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;
import so.rmi.transport.Handler;
import so.swing.KOptionPane;
import so.util.Context;
import so.util.DebugOutput;
import so.util.Mutex;
import so.util.WeakCollection;

public class ConnectionToServerImpl extends ConnectionToServer {

    /**
     * Shared by every connection instance. The fire methods skip null entries, copy the rest under
     * this collection's lock and call them only after releasing it.
     */
    private static final WeakCollection<ConnectionToServerListener> listenerList = new WeakCollection<ConnectionToServerListener>();
    //do volani single request pri inicializaci
    private static SingleRemoteResponse singleResponse;
    /**
     * Request and response of the single combined call made after login. They are static, so all
     * connections share them. A getter serves from the response only while this request is
     * non-null and reports that it asked for that item. Both are set by initSingleResponse and
     * cleared by zapSingleResponse or by a failed postLoginSingleInit.
     */
    private static SingleRemoteRequest singleRequest;
    /**
     * Maps a resource bundle name to its position in the request's resource list, which is also
     * its position in getResourcesResponse. Example: requested names A and B give A to 0 and B to
     * 1.
     */
    private static Map<String, Integer> singleResponseBundleIndexes;
    /**
     * Reader/writer guard for the single-request fields. The getters hold the reader side only
     * while checking the cached response. Init and zap take the writer side while replacing it.
     */
    private final static Mutex singleRequestMutex = new Mutex();
    private static final boolean DEBUG = false;

    /**
     * Registration and removal lock the same collection that the fire methods copy from, so a
     * listener added during a notification takes part only from the next one.
     */
    public static void addConnectionToServerListener(ConnectionToServerListener aListener) {
        synchronized (listenerList) {
            listenerList.add(aListener);
        }
    }

    public static void removeConnectionToServerListener(ConnectionToServerListener aListener) {
        synchronized (listenerList) {
            listenerList.remove(aListener);
        }
    }

    /**
     * Copies the live listeners while locked and calls them unlocked, so a listener may add or
     * remove listeners, or block, without holding the collection's lock. fireDisconnect, fireLogin
     * and fireLogoff follow the same pattern.
     */
    private static void fireConnect(ConnectionToServer connection) {
        List<ConnectionToServerListener> listeners = new ArrayList<ConnectionToServerListener>();
        synchronized (listenerList) {
            for (ConnectionToServerListener listener : listenerList) {
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        for (ConnectionToServerListener listener : listeners) {
            listener.connect(connection);
        }
    }

    private static void fireDisconnect(ConnectionToServer connection) {
        List<ConnectionToServerListener> listeners = new ArrayList<ConnectionToServerListener>();
        synchronized (listenerList) {
            for (ConnectionToServerListener listener : listenerList) {
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        for (ConnectionToServerListener listener : listeners) {
            listener.disconnect(connection);
        }
    }

    private static void fireLogin(ConnectionToServer connection) {
        List<ConnectionToServerListener> listeners = new ArrayList<ConnectionToServerListener>();
        synchronized (listenerList) {
            for (ConnectionToServerListener listener : listenerList) {
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        for (ConnectionToServerListener listener : listeners) {
            listener.login(connection);
        }
    }

    /**
     * Called by logoff after the session state is cleared, so listeners already see getUserName
     * return null.
     */
    private static void fireLogoff(ConnectionToServer connection) {
        List<ConnectionToServerListener> listeners = new ArrayList<ConnectionToServerListener>();
        synchronized (listenerList) {
            for (ConnectionToServerListener listener : listenerList) {
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        for (ConnectionToServerListener listener : listeners) {
            listener.logoff(connection);
        }
    }
    /**
     * Obsahuje informace o uzivateli prihlasenemu na server.
     */
    private UserId userId = null;
    /**
     * Informace o ploše.
     */
    private DesktopInfo desktopInfo;
    /**
     * Server handle from the RMI lookup, set and read only under this object's monitor. A non-null
     * value is what isConnected reports.
     */
    private ServerHandler server;
    /**
     * Per-user handle returned by login. It is null before login, after logoff and while a
     * reconnect is under way. getBrokerHandler waits briefly on this monitor for it to reappear.
     */
    private BrokerHandler broker;
    private UserId prevUserId;
    private byte[] buffer;
    /**
     * Periodic probe of the broker, scheduled by the constructor.
     */
    private TimerTask checkConnection = new CheckConnection();
    /**
     * True from the start of connect until a lookup returns a server handle. While it is true,
     * isConnected reports false without taking the monitor.
     */
    private boolean connecting = false;
    /**
     * Kept from the last login call so that reinit and Control.relogin can log in again with the
     * same observer.
     */
    private ExpireObserver expireObserver;
    private String serverSerial;
    /**
     * Client properties cached by loadClientProperties. Null until the first load after a reset by
     * setServer(null) or by logoff.
     */
    private Properties clientProperties;

    /**
     * Each instance starts its own Timer thread. The first probe runs 30 s after construction and
     * then every 10 s.
     */
    ConnectionToServerImpl(String serverName) {
        this.serverName = serverName;
        Timer timer = new Timer();
        timer.schedule(checkConnection, 30000, 10000);
    }

    /**
     * Tries the broker field up to three times. Between tries it waits on this monitor for up to
     * 200 ms. The wait releases the monitor, so setBroker can store a handle and its notifyAll
     * wakes the waiter. With no handle, the caller gets ServerTemporaryOutException after about
     * 600 ms. An interrupt ends only the current wait.
     */
    private synchronized BrokerHandler getBrokerHandler() throws ServerTemporaryOutException {
        BrokerHandler l = null;
        for (int i = 3; i > 0; i--) {
            l = getBroker();
            if (l != null) {
                break;
            }
            try {
                this.wait(200);
            } catch (InterruptedException ie) {
            }
        }
        if (l == null) {
            throw new ServerTemporaryOutException();
        }
        return l;
    }

    private synchronized BrokerHandler getBroker() {
        return broker;
    }

    /**
     * Callback receives the handle first; if that throws RemoteException, the field keeps its old
     * value. notifyAll wakes callers blocked in getBrokerHandler or getServerHandler.
     */
    private synchronized void setBroker(BrokerHandler broker) throws RemoteException {
        Callback.setBroker(broker);
        this.broker = broker;
        notifyAll();
    }

    /**
     * Same three-try wait as getBrokerHandler, for the server handle that setServer stores.
     */
    private synchronized ServerHandler getServerHandler() throws ServerTemporaryOutException {
        ServerHandler l = null;
        for (int i = 3; i > 0; i--) {
            l = getServer();
            if (l != null) {
                break;
            }
            try {
                this.wait(200);
            } catch (InterruptedException ex) {
            }
        }
        if (l == null) {
            throw new ServerTemporaryOutException();
        }
        return l;
    }

    private synchronized ServerHandler getServer() {
        return server;
    }

    /**
     * For a new handle, the client properties are loaded from it before the field is set, which
     * also sets serverSerial. Cached properties are reused if still present, which is why connect
     * clears them first with setServer(null). A failed load leaves the field unchanged, and a
     * ServerTemporaryOutException surfaces as a RemoteException with the same message. A null
     * handle drops the properties but keeps serverSerial. The local cache id becomes no user plus
     * the serial.
     */
    private synchronized void setServer(ServerHandler server) throws RemoteException {
        try {
            if (server == null) {
                clientProperties = null;
            } else {
                loadClientProperties(server);
            }
        } catch (ServerTemporaryOutException e) {
            throw new RemoteException(e.getMessage());
        }
        LocalCache.getInstance().setId(new String[]{null, getServerSerial()});
        this.server = server;
        notifyAll();
    }
    /**
     * RMI name passed to Naming.lookup by connect; fixed for the life of the instance.
     */
    private final String serverName;

    public String getServerName() {
        return serverName;
    }

    @Override
    public boolean isConnected() {
        // While connect runs, the flag answers false at once instead of waiting for the monitor,
        // which connect holds across the lookup.
        if (!connecting) {
            synchronized (this) {
                return server != null;
            }
        }
        return false;
    }

    /**
     * Clears the old handle, looks up serverName by RMI and installs the result only if it
     * implements ServerHandler. In that case it returns true and tells listeners; any other bound
     * object gives false. If the lookup throws, the exception reaches the caller and connecting
     * stays true, so isConnected reports false until a later connect succeeds.
     */
    boolean connect() throws MalformedURLException, RemoteException, AccessException, NotBoundException {
        boolean connected = false;
        connecting = true;
        synchronized (this) {
            setServer(null);
            Object remoteObj = Naming.lookup(serverName);
            if (remoteObj instanceof ServerHandler) {
                connecting = false;
                setServer((ServerHandler) remoteObj);
                connected = true;
            }
        }
        if (connected) {
            // Listeners are told after the monitor is released.
            fireConnect(this);
        }
        return connected;
    }

    /**
     * Logged in means a broker handle is held; reinit and the probe clear it when the link fails.
     */
    @Override
    public synchronized boolean isLogin() {
        return broker != null;
    }

    /**
     * The order matters. The broker is stored first because postLoginSingleInit fetches it through
     * getBrokerHandler. userId is stored before the local cache id so getUserName already returns
     * the new login name. A blank login name is filled from the desktop info, and the broker's id
     * is copied into the UserId.
     */
    private boolean loginImpl(BrokerHandler broker, UserId userId) throws RemoteException {
        setBroker(broker);
        desktopInfo = broker.getDesktopInfo();
        if (userId.getLoginName() == null || "".equals(userId.getLoginName())) {
            userId.setLoginName(desktopInfo.getUserName());
        }
        this.userId = userId;
        userId.setId(broker.getId());
        LocalCache.getInstance().setId(new String[]{getUserName(), getServerSerial()});
        ReferenceCacheImpl.installReferenceCache();
        postLoginSingleInit();
        userId.setUserPhoto(desktopInfo.getPhoto());
        return true;
    }

    /**
     * Blocks keyboard shortcut processing for the whole attempt and restores it in the finally.
     * The old broker is cleared first, and the monitor is held throughout, so other threads asking
     * for the broker block until the attempt ends. Returns true only when a broker was stored;
     * listeners hear of it after the monitor is released.
     */
    boolean login(UserId userId, ExpireObserver expireObserver) throws RemoteException {
        this.expireObserver = expireObserver;
        boolean login = false;
        KeyboardShortcutParser.setBlockProcessKeyEvent(true);
        synchronized (this) {
            try {
                setBroker(null);
                BrokerHandler[] broker = new BrokerHandler[1];
                broker[0] = null;
                BrokerHandler lBroker = null;
                Context ctx = Context.getThreadContext();
                // A fresh login is signalled by the thread context entry "Login" set to TRUE;
                // without it, the server is told this is a relogin.
                boolean relogin = ! Boolean.TRUE.equals(ctx.get("Login", Boolean.class));

                // Optional extra data for the server under the "SELogin" code. Its presence also
                // decides below whether an SEException is thrown or only reported through the
                // context.
                Map<String, Object> seInfo = (Map<String, Object>) ctx.getCodeValue("SELogin", "seInfo");
                ExpirePasswordException epex = null;
                SEException seex = null;
                // The two login exceptions may arrive directly or as the cause of a
                // RemoteException. Both forms are unwrapped into epex or seex. Any other
                // RemoteException goes to the outer catch, which clears the broker.
                try {
                    lBroker = server.login(userId, relogin, seInfo);
                } catch (ExpirePasswordException ex) {
                    epex = ex;
                } catch (SEException ex) {
                    seex = ex;
                } catch (RemoteException re) {
                    if (re.getCause() instanceof ExpirePasswordException) {
                        epex = (ExpirePasswordException) re.getCause();
                    } else if (re.getCause() instanceof SEException) {
                        seex = (SEException) re.getCause();
                    } else {
                        throw re;
                    }
                }
                // An expired password is thrown to the outer catch below. A password that is only
                // close to expiry still logs in, with the handle carried by the exception. The
                // observer is first warned with the days left and a ChangePass bound to the
                // exception's wildcard.
                if (epex != null) {
                    if (epex.isExpired()) {
                        throw epex;
                    }
                    byte[] wildCard = epex.getWildcard();
                    lBroker = epex.getHandler();
                    ChangePass changePass = new ChangePassImpl(userId, wildCard, broker);
                    expireObserver.warning(lBroker, epex.getDaysToExpire(), changePass);
                }
                // The failure text and wildcard are put in the thread context under "SELogin" for
                // the caller. Without seInfo the exception is thrown. With seInfo the method
                // returns false, leaving the broker null and firing no login.
                if (seex != null) {
                    ctx.setCodeValue("SELogin", seex.getMessage(), "seResult");
                    ctx.setCodeValue("SELogin", seex.getWildcard(), "wildcard");
                    if (seInfo == null) {
                        throw seex;
                    } else {
                        return false;
                    }
                }

                // A null handle from the server leaves login false.
                if (lBroker != null) {
                    login = loginImpl(lBroker, userId);
                }

            } catch (ExpirePasswordException ex) {
                // Lets the observer change the password; ChangePassImpl stores the new handle in
                // bh[0]. Login proceeds only if expired returns true and a handle was stored.
                // Otherwise the broker is cleared and the exception is rethrown.
                byte[] wildCard = ex.getWildcard();
                BrokerHandler[] bh = new BrokerHandler[1];
                bh[0] = null;
                ChangePass changePass = new ChangePassImpl(userId, wildCard, bh);
                if (expireObserver.expired(changePass) && bh[0] != null) {
                    login = loginImpl(bh[0], userId);
                } else {
                    setBroker(null);
                    throw ex;
                }
            } catch (RemoteException e) {
                // Any other remote failure leaves the connection logged out before the exception
                // reaches the caller.
                setBroker(null);
                throw e;
            } finally {
                KeyboardShortcutParser.setBlockProcessKeyEvent(false);
            }
        }
        if (login) {
            fireLogin(this);
        }
        return login;
    }

    public String getServerSerial() {
        return serverSerial;
    }

    @Override
    public String getUserName() {
        // Null once logoff has cleared userId.
        return userId == null ? null : userId.getLoginName();
    }

    public Integer getUserId() {
        return userId == null ? null : userId.getId();
    }

    /**
     * Typical remote call. The activity time is stamped before and after, so the probe skips its
     * check while calls succeed, and PleaseWait is entered here and left in the finally. A
     * NoSuchObjectException means the remote object is gone: reinit reconnects and logs in again,
     * then the method calls itself. Each further NoSuchObjectException repeats the cycle, and this
     * call's finally leaves its own section after the retry returns.
     */
    @Override
    public byte[] getUserBiometricsInfo(int finger) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            BrokerHandler broker = this.getBrokerHandler();
            byte[] rval = broker.getUserBiometricsInfo(finger);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getUserBiometricsInfo(finger);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Null when no user is logged in. The photo is copied from the desktop info at login.
     */
    byte[] getUserPhoto() {
        return userId == null ? null : userId.
                getUserPhoto();
    }

    /**
     * Holds this monitor and sleeps 250 ms before each comparison, so concurrent checks run one
     * after another, at most four per second. An interrupted sleep keeps the thread's interrupt
     * status and the password is still compared.
     */
    public synchronized boolean passwordEquals(String passwd) {
        try {
            Thread.sleep(250);
        } catch (InterruptedException t) {
            Thread.currentThread().interrupt();
        }
        return userId.getPasswd().equals(passwd);
    }

    public DesktopInfo getDesktopInfo() {
        return desktopInfo;
    }

    /**
     * Looks first in the post-login response, but only when that response was built for the same
     * locale and the bundle was among the requested resources. Example: with A and B requested for
     * this locale, getBundle("B", ...) returns getResourcesResponse()[1] without a server call.
     * The reader side is released before any remote call. The fallback uses the server handle,
     * which works before login, and does not retry on NoSuchObjectException.
     */
    @Override
    public byte[] getBundle(String bundle, Locale locale, byte[] hash) throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {
            if (singleRequest != null && singleRequest.getLocale() != null && singleRequest.getLocale().equals(locale)) {
                if(singleResponseBundleIndexes!=null){
                    Integer i = singleResponseBundleIndexes.get(bundle);
                    if (i != null) {
                        return singleResponse.getResourcesResponse()[i];
                    }
                }
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            ServerHandler s = this.getServerHandler();
            byte[] retval = s.getBundle(bundle, locale, hash);
            registerServerActivity();
            return retval;
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Loads through the current server handle, waiting for one as getServerHandler does; returns
     * the cached properties if they are already loaded.
     */
    Properties loadClientProperties() throws RemoteException, ServerTemporaryOutException {
        ServerHandler server = this.getServerHandler();
        return loadClientProperties(server);
    }

    private Properties loadClientProperties(ServerHandler server) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            if (clientProperties != null) {
                return clientProperties;
            }
            clientProperties = server.loadClientProperties();
            serverSerial = (String) clientProperties.get("@SerialNumber");
            if (serverSerial == null) {
                throw new IllegalStateException("Critical problem: the server version is too old, halting...");
            }
            registerServerActivity();
            return clientProperties;
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when that request asked for the format dictionary.
     * Otherwise the hash goes to the server handle, and no reinit retry is done.
     */
    CommonFormatDictionary loadFormatDictionary(final byte[] hash) throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {
            if (singleRequest != null && singleRequest.isFormatDictionary()) {
                return singleResponse.getFormatDictionary();
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            ServerHandler s = this.getServerHandler();
            CommonFormatDictionary rval = s.loadFormatDictionary(hash);
            registerServerActivity();
            return rval;
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Broker call with the usual activity stamps and reinit retry; the array comes straight from
     * the broker.
     */
    @Override
    public boolean[] checkAccessRight(final Object binderName, final int shortcutId, final int[] operationsKind) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                boolean[] rval = broker.checkAccessRight(binderName, shortcutId, operationsKind);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.checkAccessRight(binderName, shortcutId, operationsKind);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The remote logoff and the clearing of properties, desktop info, user and broker all happen
     * under this monitor, so getBrokerHandler callers wait until the broker is gone. Listeners are
     * told afterwards. After a NoSuchObjectException, reinit logs the stored user in again and the
     * logoff is retried on the new session.
     */
    boolean logoff() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            boolean rslt = false;
            BrokerHandler broker = this.getBrokerHandler();
            synchronized (this) {
                rslt = broker.logoff();
                clientProperties = null;
                desktopInfo = null;
                userId = null;
                setBroker(null);
            }
            registerServerActivity();
            fireLogoff(this);
            return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.logoff();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Returns true whenever the broker call returns; failures surface only as exceptions.
     */
    @Override
    public boolean saveAppPreferences(final int versionId, final String name, final byte[] bytes) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                broker.saveAppPreferences(versionId, name, bytes);
            registerServerActivity();
            return true;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.saveAppPreferences(versionId, name, bytes);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Version, name and hash are passed unchanged, and the broker's bytes are returned as they
     * come.
     */
    @Override
    public byte[] loadAppPreferences(final int versionId, final String name, final byte[] hash) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            BrokerHandler broker = this.getBrokerHandler();
            byte[] rval = broker.loadAppPreferences(versionId, name, hash);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadAppPreferences(versionId, name, hash);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    boolean saveDesktop(final DesktopRecord dr) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                broker.saveDesktop(dr);
            registerServerActivity();
            return true;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.saveDesktop(dr);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when its request asked for the desktop; versionId and
     * hash are then not used.
     */
    DesktopRecord loadDesktop(final int versionId, final byte[] hash) throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {
            if (singleRequest != null && singleRequest.isLoadDesktop()) {
                return singleResponse.getLoadDesktop();
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                DesktopRecord rval = broker.loadDesktop(versionId, hash);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadDesktop(versionId, hash);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when requested. The remote path stamps activity and
     * retries through reinit, but opens no PleaseWait section.
     */
    ReferenceObject[] getAvailableReferenceTables() throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {
            if (singleRequest != null && singleRequest.isAvailableReferenceTables()) {
                return singleResponse.getAvailableReferenceTables();
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            final ReferenceObject[] rval = this.getBrokerHandler().getAvailableReferenceTables();
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getAvailableReferenceTables();
        }
    }

    /**
     * The binder id and event are packed into one byte array by Util.save. The reply is unpacked
     * by Util.loadRetVal and cast, so a non-null reply of another type fails with
     * ClassCastException.
     */
    public ServerEvent applyEvent(final Object bindId, final int shortcutId, final ServerEvent serverEvent) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = broker.applyEvent(Util.save(bindId, serverEvent), shortcutId);
            registerServerActivity();
            return (ServerEvent) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.applyEvent(bindId, shortcutId, serverEvent);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Overload for events bound to a binder name; the objects go to the broker unpacked.
     */
    public KernelEvent applyClientEvent(final String bindId, final KernelEvent event) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                KernelEvent rval = broker.applyClientEvent(bindId, event);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.applyClientEvent(bindId, event);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Overload for events inside a transaction. Unlike applyMiddleEvent, it does not pass the
     * transaction gate.
     */
    public KernelEvent applyClientEvent(final Transaction transaction, final KernelEvent event) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                KernelEvent rval = broker.applyClientEvent(transaction, event);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.applyClientEvent(transaction, event);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public BinderShortcut getBinderShortcut(final int shortcutId) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                BinderShortcut rval = broker.getBinderShortcut(shortcutId);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getBinderShortcut(shortcutId);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Activity is stamped only before the call. The broker's packed reply is unpacked into
     * Operations.
     */
    public Operations getValidOperations(final Object binderName) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                registerServerActivity();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] buf = broker.getValidOperations1(binderName);
                return (Operations) Util.loadRetVal(buf);

        } catch (NoSuchObjectException e) {
            reinit();
            return this.getValidOperations(binderName);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The binder name and data sets are packed together, while the listen flag travels separately.
     * The reply is unpacked as a Number array.
     */
    Number[] getIEDs(final String binderName, final DataSet[] shorters, final boolean listen) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                registerServerActivity();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(binderName, shorters);
                arg = broker.getIED(arg, listen);
                return (Number[]) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getIEDs(binderName, shorters, listen);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Returns nothing. After a reinit, the request is sent again on the new session.
     */
    void startListenTo(final String binderName, final int ied) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                registerServerActivity();
                BrokerHandler broker = this.getBrokerHandler();
                broker.startListenTo(binderName, ied);
        } catch (NoSuchObjectException e) {
            reinit();
            this.startListenTo(binderName, ied);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    void stopListenTo(final String binderName, final int ied) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                registerServerActivity();
                BrokerHandler broker = this.getBrokerHandler();
                broker.stopListenTo(binderName, ied);
        } catch (NoSuchObjectException e) {
            reinit();
            this.stopListenTo(binderName, ied);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public void documentClosed(Object binderName, Integer instanceId, Integer ied) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                broker.documentClosed(binderName, instanceId, ied);
        } catch (NoSuchObjectException e) {
            reinit();
            this.documentClosed(binderName, instanceId, ied);
        } finally {
            PleaseWait.leaveSection();
        }
    }
    /**
     * Per-thread weak map from a Transaction to the start result delivered with its creation.
     * Because it is thread-local, startTransaction reuses that result only on the thread that
     * called createTransaction. Weak keys let an entry go once the transaction is no longer
     * referenced.
     */
    private ThreadLocal<Map<Object, Object>> startingTransaction = new ThreadLocal<Map<Object, Object>>();

    /**
     * Packs the shortcut id, binder, kind and data set in that order, then hands the reply to
     * transactionPhase1, which remembers any start result for this thread. Returns null when the
     * reply is empty.
     */
    Transaction createTransaction(final Object binderName, final int shortcutId, final String transactionKind, final DataSet ds) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(shortcutId, binderName, transactionKind, ds);
                registerServerActivity();
                arg = broker.beginTransaction(arg);
                registerServerActivity();
                return transactionPhase1(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.createTransaction(binderName, shortcutId, transactionKind, ds);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * values[0] is the transaction and an optional values[1] is its start result, a DataSet or a
     * Throwable. Example: [t] stores t to null, and [t, ds] stores t to ds. Any other length
     * stores null. A null or empty reply stores nothing and returns null.
     */
    private Transaction transactionPhase1(byte[] retval) throws RemoteException {
        Object[] values = (Object[]) Util.loadRetVal(retval);
        if (values == null || values.length == 0) {
            return null;
        }
        Map<Object, Object> map = startingTransaction.get();
        if (map == null) {
            map = new WeakHashMap<Object, Object>();
            startingTransaction.set(map);
        }
        Object val = null;
        if (values.length == 2) {
            val = values[1];
        }
        map.put(values[0], val);
        return (Transaction) values[0];
    }

    /**
     * True only on the thread that created the transaction, since the map is thread-local.
     */
    private boolean transactionPhase1Started(Transaction transaction) {
        Map<Object, Object> map = startingTransaction.get();
        return map != null && map.containsKey(transaction);
    }

    /**
     * Returns the stored DataSet or raises the stored failure. A RemoteException is rethrown as
     * is, and any other Throwable is wrapped. The entry is kept, so a repeated call on this thread
     * gives the same outcome. The IllegalStateException is reached only without an entry, which
     * startTransaction rules out by checking transactionPhase1Started first.
     */
    private DataSet transactionPhase2(Transaction transaction) throws RemoteException {
        Map<Object, Object> map = startingTransaction.get();
        if (map != null && map.containsKey(transaction)) {
            Object value = map.get(transaction);
            if (value instanceof RemoteException) {
                throw (RemoteException) value;
            }else if(value instanceof Throwable){
                throw new RemoteException("StarteTransaction", (Throwable)value);
            }else{
                return (DataSet) value;
            }
        }
        throw new IllegalStateException("Inpossible exception");
    }
    /**
     * Per transaction id, counts the calls inside the gate or waiting for it. The record is
     * dropped when both counts reach zero. It is static, so calls from any connection share it.
     */
    private static Map<Integer, TSemaphore> workingTransactions = new HashMap<Integer, TSemaphore>();
    /**
     * Ids with a commit or rollback under way; new work on such an id waits in
     * enterTransactionWork.
     */
    private static Set<Integer> endingTransactions = new HashSet<Integer>();
    /**
     * Guards both collections above and is the object that all gate waits and notifications use.
     */
    private static final Object MUTEX = new Object();

    /**
     * Counters for one transaction id, read and changed only under MUTEX.
     */
    private static class TSemaphore {

        int processedMethods = 0;
        int waitingMethods = 0;
        /**
         * Set when a commit succeeded or a rollback ended; later calls for the id are refused.
         */
        boolean transactionCanceled = false;

        @Override
        public String toString() {
            return "TSemaphore processedMethods=" + processedMethods + ",waitingMethods=" + waitingMethods + ",transactionCanceled=" + transactionCanceled;
        }
    }

    /**
     * Counts the caller as waiting, waits while the id is being ended, then either admits it by
     * raising processedMethods and returning true, or refuses it when the transaction was
     * cancelled. Example: a commit is under way and checkAccessRightGCF arrives; it waits, the
     * commit succeeds and sets transactionCanceled, and the call returns false.
     */
    private static boolean enterTransactionWork(Transaction t) {
        synchronized (MUTEX) {
            int id = t.getId();
            TSemaphore s = workingTransactions.get(id);
            if (s == null) {
                s = new TSemaphore();
                workingTransactions.put(id, s);
            }
            s.waitingMethods++;
            // The wait times out every second, so the end mark is rechecked even without a
            // notification; interrupts are ignored.
            while (endingTransactions.contains(id)) {
                try {
                    MUTEX.wait(1000);
                } catch (InterruptedException e) {
                }
            }
            s.waitingMethods--;

            // A refused call drops the record if nobody else uses it and wakes the other waiters,
            // since the counts changed.
            if (s.transactionCanceled) {
                if (s.processedMethods == 0 && s.waitingMethods == 0) {
                    workingTransactions.remove(id);
                }
                MUTEX.notifyAll();
                return false;
            } else {
                s.processedMethods++;
                return true;
            }
        }
    }

    /**
     * Must pair with a successful enterTransactionWork. It drops the record when idle and wakes an
     * ending call that waits for the count to fall.
     */
    private static void leaveTransactionWork(Transaction t) {
        synchronized (MUTEX) {
            int id = t.getId();
            so.kernel.Util._assert(workingTransactions.containsKey(id));
            TSemaphore s = workingTransactions.get(id);
            s.processedMethods--;
            if (s.processedMethods == 0 && s.waitingMethods == 0) {
                workingTransactions.remove(id);
            }
            MUTEX.notifyAll();
        }
    }

    /**
     * Counts itself in as one worker, which works because the monitor on MUTEX is reentrant. It
     * then marks the id as ending, so new work waits, and waits until it is the only worker left.
     * Example: with two applyMiddleEvent calls inside, processedMethods is 3, and the end waits
     * until both leave and the count drops to 1. A second end call first waits like any other
     * work. Returns false when the transaction is already cancelled.
     */
    private static boolean enterTransactionEnd(Transaction t) {
        synchronized (MUTEX) {
            boolean enter = enterTransactionWork(t);
            if (!enter) {
                return false;
            }

            int id = t.getId();
            endingTransactions.add(id);
            TSemaphore s = workingTransactions.get(id);
            while (s.processedMethods > 1) {
                try {
                    MUTEX.wait(1000);
                } catch (InterruptedException e) {
                }
            }
            return true;
        }
    }

    /**
     * Removes the end mark, sets the cancelled flag if asked to, then leaves as a worker. Leaving
     * drops the record when idle and wakes calls blocked on the mark.
     */
    private static void leaveTransactionEnd(Transaction t, boolean transactionCanceled) {
        synchronized (MUTEX) {
            int id = t.getId();
            endingTransactions.remove(id);
            TSemaphore s = workingTransactions.get(id);
            if (transactionCanceled) {
                s.transactionCanceled = true;
            }
            leaveTransactionWork(t);
        }
    }

    /**
     * If createTransaction on this thread already received a start result, that result is
     * returned, or its stored failure rethrown, without a server call. Otherwise the transaction
     * and key are packed and sent.
     */
    DataSet startTransaction(final Transaction transaction, final DataSet key) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                if (transactionPhase1Started(transaction)) {
                    return transactionPhase2(transaction);
                } else {
                    BrokerHandler broker = this.getBrokerHandler();
                    byte[] arg = Util.save(transaction, key);
                    registerServerActivity();
                    arg = broker.startTransaction(arg);
                    registerServerActivity();
                    return (DataSet) Util.loadRetVal(arg);
                }
        } catch (NoSuchObjectException e) {
            reinit();
            return this.startTransaction(transaction, key);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Gated by enterTransactionWork, so it returns null once the transaction has been committed or
     * rolled back. The gate is left in the finally, also after a reinit retry, whose nested call
     * enters the gate again.
     */
    boolean[] checkAccessRightGCF(final Transaction transaction, final int[] operationsKind) throws RemoteException, ServerTemporaryOutException {
        boolean enter = enterTransactionWork(transaction);
        so.kernel.Util._assert(enter, "checkAccessRightGCF: The transaction is ending!");
        if (!enter) {
            return null;
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                boolean[] rval = broker.checkAccessRightGCF(transaction, operationsKind);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.checkAccessRightGCF(transaction, operationsKind);
        } finally {
            leaveTransactionWork(transaction);
            PleaseWait.leaveSection();
        }
    }

    /**
     * Same gate as checkAccessRightGCF. The transaction and event are packed together, and the
     * reply is unpacked as a ServerEvent.
     */
    ServerEvent applyMiddleEvent(final Transaction transaction, final ServerEvent serverEvent) throws RemoteException, ServerTemporaryOutException {
        boolean enter = enterTransactionWork(transaction);
        so.kernel.Util._assert(enter, "applyMiddleEvent: The transaction is ending!");
        if (!enter) {
            return null;
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(transaction, serverEvent);
                registerServerActivity();
                arg = broker.applyMiddleEvent(arg);
                registerServerActivity();
                return (ServerEvent) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.applyMiddleEvent(transaction, serverEvent);
        } finally {
            leaveTransactionWork(transaction);
            PleaseWait.leaveSection();
        }
    }

    /**
     * Not gated. The transaction alone is packed, and the reply is unpacked as a ResultItem.
     */
    ResultItem loadResultItem(final Transaction transaction) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(transaction);
                registerServerActivity();
                arg = broker.loadResultItem(arg);
                registerServerActivity();
                return (ResultItem) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadResultItem(transaction);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Waits for other work on the transaction to finish and returns null if the transaction has
     * already ended. okay turns true only after the reply is unpacked. So only a successful commit
     * marks the transaction cancelled, and after a failed one further work is still allowed.
     */
    ServerEvent commitTransaction(final Transaction transaction, final DataSet data, final String compositeKey, final Signatures signatures) throws RemoteException, ServerTemporaryOutException {
        if (!enterTransactionEnd(transaction)) {
            return null;
        }
        boolean okay = false;
        boolean ending = true;
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(transaction, data, compositeKey, signatures);
                registerServerActivity();

                arg = broker.commitTransaction(arg);
                registerServerActivity();
                ServerEvent se = (ServerEvent) Util.loadRetVal(arg);
                okay = true;
                return se;
            
        } catch (NoSuchObjectException e) {
            // The end mark must be released before the retry, or the nested call's
            // enterTransactionEnd would wait forever on its own mark. ending=false stops the
            // finally from releasing it a second time.
            reinit();
            ending = false;
            leaveTransactionEnd(transaction, false);
            return this.commitTransaction(transaction, data, compositeKey, signatures);
        } finally {
            if (ending) {
                leaveTransactionEnd(transaction, okay);
            }
            PleaseWait.leaveSection();
        }
    }

    /**
     * Unlike commit, the finally marks the transaction cancelled whether or not the remote
     * rollback succeeded.
     */
    ServerEvent rollbackTransaction(final Transaction transaction, final DataSet data) throws RemoteException, ServerTemporaryOutException {
        if (!enterTransactionEnd(transaction)) {
            return null;
        }
        boolean ending = true;

        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(transaction, data);
                registerServerActivity();

                arg = broker.rollbackTransaction(arg);
                registerServerActivity();
                return (ServerEvent) Util.loadRetVal(arg);

        } catch (NoSuchObjectException e) {
            // Released before the retry for the same reason as in commitTransaction.
            reinit();
            ending = false;
            leaveTransactionEnd(transaction, false);
            return this.rollbackTransaction(transaction, data);
        } finally {
            if (ending) {
                leaveTransactionEnd(transaction, true);
            }
            PleaseWait.leaveSection();
        }
    }

    /**
     * Not gated, so it can run while a commit or rollback holds the end mark; nothing is returned.
     */
    void cancelTransaction(final Transaction transaction) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            BrokerHandler broker = this.getBrokerHandler();
            byte[] arg = Util.save(transaction);
            broker.cancelTransaction(arg);
            registerServerActivity();
        } catch (NoSuchObjectException e) {
            reinit();
            this.cancelTransaction(transaction);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The transaction is packed, and the broker answers with a plain boolean.
     */
    boolean checkTransaction(final Transaction transaction) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(transaction);
                boolean rval = broker.checkTransaction(arg);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.checkTransaction(transaction);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public void zapZombieTransactions() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            BrokerHandler broker = this.getBrokerHandler();
            broker.zapZombieTransactions();
            registerServerActivity();
        } catch (NoSuchObjectException e) {
            reinit();
            this.zapZombieTransactions();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The binder and filter are packed together, and the reply is returned as received, not
     * unpacked.
     */
    public Object find(final Object binderName, final int shortcutId, final SearchCriteria filter) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                    byte[] arg = Util.save(binderName, filter);
                    Object wildCard = broker.find(arg, shortcutId);
                            registerServerActivity();
                    return wildCard;

        } catch (NoSuchObjectException e) {
            reinit();
            return this.find(binderName, shortcutId, filter);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    LinkedFieldFindInfo getLinkedFieldFindInfo(final Object binderName, final LinkedFieldKeyInfo linkedFieldKeyInfo) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final LinkedFieldFindInfo rval = broker.getFindInfo(binderName, linkedFieldKeyInfo);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getLinkedFieldFindInfo(binderName, linkedFieldKeyInfo);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public String[] getAccessedStatuses(final Object binderName, final LinkedFieldKeyInfo linkedFieldKeyInfo) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                String[] rval = broker.getAccessedStatuses(binderName, linkedFieldKeyInfo);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getAccessedStatuses(binderName, linkedFieldKeyInfo);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The arguments go to the broker unpacked, and its reply is returned as received.
     */
    public Object performAttachedFinder(final Object binderName, final LinkedFieldKeyInfo linkedFieldKeyInfo, final SearchCriteria searchCriteria) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();

                final Object wildCard = broker.performAttachedFinder(binderName, linkedFieldKeyInfo, searchCriteria);
                registerServerActivity();
                return wildCard;

        } catch (NoSuchObjectException e) {
            reinit();
            return this.performAttachedFinder(binderName, linkedFieldKeyInfo, searchCriteria);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public Object getLinkedFieldContent(final Object binderName, final LinkedFieldKeyInfo linkedFieldKeyInfo, final DataSet key) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Object rval = broker.getLinkedFieldContent(binderName, linkedFieldKeyInfo, key);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getLinkedFieldContent(binderName, linkedFieldKeyInfo, key);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    BinderShortcut[] getDocLibraryTree() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                BinderShortcut[] rval = broker.getDocLibraryTree();
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getDocLibraryTree();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when its request reports the format-dictionary flag;
     * otherwise the hash goes to the broker.
     */
    byte[] getDocLibraryTree1(final byte[] hash) throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {

            if (singleRequest != null && singleRequest.isFormatDictionary()) {
                return singleResponse.getDL();
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] rval = broker.getDocLibraryTree1(hash);
            registerServerActivity();
            return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getDocLibraryTree1(hash);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Returns the broker's reply as received; the overload below hands it to DesktopMain instead.
     */
    public Object loadReferenceTableEditor(final Object binderName) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final Object wildCard = broker.loadReferenceTableEditor(binderName);
                registerServerActivity();
                return wildCard;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadReferenceTableEditor(binderName);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * A non-null reply is registered with DesktopMain together with the handler, and a null reply
     * makes the handler reject.
     */
    public void loadReferenceTableEditor(final Object binderName, final Handler fds) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final Object wildCard = broker.loadReferenceTableEditor(binderName);
                registerServerActivity();
                if (wildCard != null) {
                    DesktopMain.registerWildCard(wildCard, fds);
                } else {
                    fds.reject();
                }
        } catch (NoSuchObjectException e) {
            reinit();
            this.loadReferenceTableEditor(binderName, fds);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * binderShortcut must not be null, since its shortcut id is read before packing; refreshItem
     * below sends 0 in that case instead.
     */
    public DetailInfo loadDetailInfo(final Object binderName, final BinderShortcut binderShortcut, final DataSet shorter) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(binderShortcut.getShortcutId(), binderName, shorter);
                arg = broker.loadDetailInfo(arg);
                registerServerActivity();
                return (DetailInfo) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadDetailInfo(binderName, binderShortcut, shorter);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The shortcut id, version, binder and key are packed in that order, and the reply is unpacked
     * as a DataSet.
     */
    DataSet loadVersion(final Object binderName, final BinderShortcut binderShortcut, final DataSet shorter, final int version) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(binderShortcut.getShortcutId(), version, binderName, shorter);
                arg = broker.loadVersion(arg);
                registerServerActivity();
                return (DataSet) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadVersion(binderName, binderShortcut, shorter, version);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * A null versions array returns null, and an empty one returns an empty array, both without a
     * server call.
     */
    public boolean[] loadVersionAvailabilities(final Object binderName, final BinderShortcut binderShortcut, final DataSet shorter, final int[] versions) throws RemoteException, ServerTemporaryOutException {
        if (versions == null) {
            return null;
        }
        if (versions.length == 0) {
            return new boolean[0];
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(binderShortcut.getShortcutId(), binderName, shorter, versions);
                boolean[] rval = broker.loadVersionAvailabilities(arg);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadVersionAvailabilities(binderName, binderShortcut, shorter, versions);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public ResultItem refreshItem(final Object binder, final BinderShortcut binderShortcut, final SearchCriteria searchCriteria, final DataSet ds) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                // A missing shortcut is sent as id 0.
                int shortcutId = binderShortcut != null ? binderShortcut.getShortcutId() : 0;
                byte[] arg = Util.save(shortcutId, binder, searchCriteria, ds);
                registerServerActivity();
                arg = broker.refreshItem(arg);
                registerServerActivity();
                return (ResultItem) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.refreshItem(binder, binderShortcut, searchCriteria, ds);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * binderShortcut must be non-null. The reply is unpacked as an AbstractOperation array.
     */
    public AbstractOperation[] getAccessedOperations(final Object binder, final BinderShortcut binderShortcut, final DataSet properties) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                byte[] arg = Util.save(binderShortcut.getShortcutId(), binder, properties);
                arg = broker.getAccessedOperations(arg);
                registerServerActivity();
                return (AbstractOperation[]) Util.loadRetVal(arg);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getAccessedOperations(binder, binderShortcut, properties);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The mail calls follow the usual pattern. Those whose broker method name ends in 1 return
     * packed bytes, which are unpacked here; the others return objects directly.
     */
    protected MailFolderItemSet getMailFolders() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] rval = broker.getMailFolders1();
                registerServerActivity();
                return (MailFolderItemSet) Util.loadRetVal(rval);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getMailFolders();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] checkMailBox() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] rslt = broker.checkMailBox1();
                registerServerActivity();
                return (MailItem[]) Util.loadRetVal(rslt);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.checkMailBox();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Unlike the other mail calls, a NoSuchObjectException is not retried here but reaches the
     * caller.
     */
    protected void checkExternalMailBox(final String name, final Object fds) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                broker.checkExternalMailBox(name, fds);
                registerServerActivity();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] checkSentFolder() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                registerServerActivity();
                final byte[] rslt = broker.checkSentFolder1();
                registerServerActivity();
                return (MailItem[]) Util.loadRetVal(rslt);
            
        } catch (NoSuchObjectException e) {
            reinit();
            return this.checkSentFolder();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItemSet emptyTrash() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] rval = broker.emptyTrash1();
                registerServerActivity();
                return (MailFolderItemSet) Util.loadRetVal(rval);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.emptyTrash();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItem addFolder(final MailFolderItem newFolder) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailFolderItem rslt = broker.addFolder(newFolder);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.addFolder(newFolder);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected boolean updateFolder(final MailFolderItem newFolder) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final boolean rslt = broker.updateFolder(newFolder);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.updateFolder(newFolder);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItemSet copyFolder(final MailFolderItem source, final MailFolderItem destination) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailFolderItemSet rslt = broker.copyFolder(source, destination);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.copyFolder(source, destination);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItemSet moveFolder(final MailFolderItem source, final MailFolderItem destination) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailFolderItemSet rslt = broker.moveFolder(source, destination);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.moveFolder(source, destination);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItemSet deleteFolder(final MailFolderItem source) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailFolderItemSet rslt = broker.deleteFolder(source);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.deleteFolder(source);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailFolderItemSet undeleteFolder(final MailFolderItem source) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailFolderItemSet rslt = broker.undeleteFolder(source);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.undeleteFolder(source);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * The message is packed before sending, and the broker returns an int that is passed on
     * unchanged.
     */
    protected  int sendMail(final InnerMail message) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] args = Util.save(message);
                registerServerActivity();
                int arg = broker.sendMail(args);
                registerServerActivity();
                return arg;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.sendMail(message);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] getMailList(final int folderId) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final byte[] rslt = broker.getMailList1(folderId);
                registerServerActivity();
                return (MailItem[]) Util.loadRetVal(rslt);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getMailList(folderId);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected InnerMail[] getMail(final int[] id) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                registerServerActivity();
                final byte[] rslt = broker.getMail1(id);
                registerServerActivity();
                return (InnerMail[]) Util.loadRetVal(rslt);
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getMail(id);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailDeleteItem[] deleteMail(final int[] id) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailDeleteItem[] rslt = broker.deleteMail(id);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.deleteMail(id);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] undeleteMail(final int[] id) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailItem[] rslt = broker.undeleteMail(id);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.undeleteMail(id);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] moveMailTo(final int[] id, final int[] to) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailItem[] rslt = broker.moveMailTo(id, to);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.moveMailTo(id, to);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem[] copyMailTo(final int[] id, final int[] to) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailItem[] rslt = broker.copyMailTo(id, to);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.copyMailTo(id, to);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected MailItem saveAsMail(final InnerMail message, final int folderId) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final MailItem rslt = broker.saveAsMail(message, folderId);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.saveAsMail(message, folderId);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected  Boolean updateMail(final InnerMail m, final int folderId, final int messageId) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                final Boolean rslt = broker.updateMail(m, folderId, messageId);
                registerServerActivity();
                return rslt;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.updateMail(m, folderId, messageId);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    protected void setUnreadFlag(final int id, final boolean state) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                broker.setUnreadFlag(id, state);
                registerServerActivity();
        } catch (NoSuchObjectException e) {
            reinit();
            this.setUnreadFlag(id, state);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when its request asked for the supported languages.
     */
    public String[] supportedLng() throws RemoteException, ServerTemporaryOutException {
        singleRequestMutex.enterReader();
        try {
            if (singleRequest != null && singleRequest.isSupportedLng()) {

                return singleResponse.getSupportedLng();
            }
        } finally {
            singleRequestMutex.leaveReader();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                String[] rval = broker.supportedLng();
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.supportedLng();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Served from the post-login response when its request asked for license info; otherwise the
     * broker is asked.
     */
    Map<String, Object> getLicenseInfo() throws RemoteException, ServerTemporaryOutException {
        if (singleRequest != null && singleRequest.isLicenseInfo()) {
            return singleResponse.getLicenseInfo();
        }
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Map<String, Object> rval = broker.getLicenseInfo();
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getLicenseInfo();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    Map<String, String> getModuleVersions() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Map<String, String> rval = broker.getModuleVersions();
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getModuleVersions();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    CertPaths getCertificates() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                CertPaths rval = broker.getCertPaths();
                registerServerActivity();
                return rval;

        } catch (NoSuchObjectException e) {
            reinit();
            return this.getCertificates();
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public SignatureInfo getSignatureInfo(SignatureRecord sign) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                SignatureInfo rval = broker.getSignatureInfo(sign);
                registerServerActivity();
                return rval;

        } catch (NoSuchObjectException e) {
            reinit();
            return this.getSignatureInfo(sign);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    public String[] getStatuses(Object binderName) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                String[] rval = broker.getStatuses(binderName);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.getStatuses(binderName);
        } finally {
            PleaseWait.leaveSection();
        }
    }

    Object[] remoteProcessOperation(BinderShortcut [] bs, Operation op) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Object [] rval = broker.remoteProcessOperation (bs, op);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.remoteProcessOperation(bs, op);
        } finally {
            PleaseWait.leaveSection();
        }
    }
    
    /**
     * Pushes a localized status message naming the binder and pops it in the finally, so the
     * status line is restored on failure, and a retry does its own push and pop.
     */
    public Object [] loadReferenceInfo(Object bindName,int shortcutId, Integer[] keysVersion) throws RemoteException, ServerTemporaryOutException{
        try {
            StatusLine.getInstance().pushMessage(DesktopMain.lng("Loading the reference info for:")+" "+bindName);
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Object [] rval = broker.loadReferenceInfo(bindName, shortcutId, keysVersion);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadReferenceInfo(bindName,shortcutId, keysVersion);
        } finally {
            PleaseWait.leaveSection();
            StatusLine.getInstance().popMessage();
        }
    }
    
    public Object [] loadReferenceObject(Object bindName, int shortcutId, Integer[] keysVersion, Object [] hashs) throws RemoteException, ServerTemporaryOutException{
        try {
            StatusLine.getInstance().pushMessage(DesktopMain.lng("Loading the references for:")+" "+bindName);
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler broker = this.getBrokerHandler();
                Object [] rval = broker.loadReferenceObject(bindName, shortcutId, keysVersion, hashs);
                registerServerActivity();
                return rval;
        } catch (NoSuchObjectException e) {
            reinit();
            return this.loadReferenceObject(bindName, shortcutId, keysVersion, hashs);
        } finally {
            PleaseWait.leaveSection();
            StatusLine.getInstance().popMessage();
        }
    }

    /**
     * No reinit retry; remote failures reach the caller. The request and the reply both stay as
     * bytes.
     */
    public byte[] loadTableInfo(byte[] bs) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
            BrokerHandler bh = this.getBrokerHandler();
            byte [] rval = bh.loadTableInfo(bs);
            registerServerActivity();
            return rval;

        } finally {
            PleaseWait.leaveSection();
        }
    }

    public byte[] loadTableContent(byte[] bs) throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler bh = this.getBrokerHandler();
                byte [] rval = bh.loadTableContent(bs);
                registerServerActivity();
                return rval;
        } finally {
            PleaseWait.leaveSection();
        }

    }

    /**
     * Uses the server handle, so it works without a login; no reinit retry.
     */
    public Set<X509Certificate> getTrustedKeyStore() throws RemoteException, ServerTemporaryOutException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                ServerHandler server = this.getServerHandler();
                return server.getTrustedKeyStore();
        } finally {
            PleaseWait.leaveSection();
        }

    }

    /**
     * A NamingException raised on the server arrives wrapped in one or two RemoteExceptions and is
     * unwrapped and thrown as itself. Example: a RemoteException caused by a RemoteException
     * caused by a NamingException throws that NamingException. Any other cause rethrows the
     * original exception. NoSuchObjectException is caught first and goes through reinit.
     */
    Object sendJNDIRequest(String name) throws RemoteException, ServerTemporaryOutException, NamingException {
        try {
            registerServerActivity();
            PleaseWait.enterSection();
                BrokerHandler brokerHandler = getBrokerHandler();
                Object response = brokerHandler.getJNDIResponse(name);
                registerServerActivity();
                return response;
        } catch (NoSuchObjectException ex) {
            reinit();
            return this.sendJNDIRequest(name);
        } catch (RemoteException ex) {
            Throwable cause = ex.getCause();
            if(cause instanceof RemoteException){
                cause = ((RemoteException) cause).getCause();
            }
            if(cause instanceof NamingException){
                throw (NamingException) cause;
            }else{
                throw ex;
            }
        } finally {
            PleaseWait.leaveSection();
        }
    }

    /**
     * Clears both handles, ignoring failures from Callback, then reconnects and logs in again with
     * the stored user and observer. Returns at once when both steps succeed. Lookup and remote
     * failures are logged.
     */
    private void reinit() {
        try {
            setBroker(null);
        } catch (RemoteException e) {
        }
        try {
            setServer(null);
        } catch (RemoteException e) {
        }
        try {
            if (connect()) {
                if (login(userId, expireObserver)) {
                    return;
                }
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RemoteException ex) {
            Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NotBoundException ex) {
            Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached when reconnecting or logging in failed. A Control thread takes over with the
        // screen saver and the reconnect loop. The caller's retry then waits in getBrokerHandler
        // and, without a new handle, gets ServerTemporaryOutException.
        new Thread(new Control()).start();
    }

    /**
     * Timer task that probes the broker only when connected, logged in and idle.
     */
    private class CheckConnection extends TimerTask {

        public CheckConnection() {
        }

        @Override
        public void run() {
            // Skips the probe if any call reached the server in the last 10 s. Example: activity 4
            // s ago makes checkForServerActivity true, so nothing is sent.
            if (isConnected() && isLogin()) {
                if(checkForServerActivity()) return ;
                // Any RemoteException from the probe is taken as a broken link. Both handles are
                // cleared, which makes isConnected and isLogin false and pauses probes until a new
                // login, and a Control thread starts recovery. A ServerTemporaryOutException,
                // meaning the broker vanished in the meantime, is ignored.
                try {
                    BrokerHandler brHndl = getBrokerHandler();
                    brHndl.check(1);
                } catch (RemoteException ex) {
                    Logger.getLogger(CheckConnection.class.getName()).log(Level.WARNING, ">>> Connection broken down.");
                    try {
                        setBroker(null);
                    } catch (RemoteException e) {
                    }
                    try {
                        setServer(null);
                    } catch (RemoteException e) {
                    }
                    new Thread(new Control()).start();
                } catch (ServerTemporaryOutException ex) {
                }
            }
        }
    }

    /**
     * One recovery session. The constructor starts reconnect attempts at once, and run drives the
     * dialogs and the screen saver until the link is back and the password confirmed, then logs in
     * again.
     */
    private class Control implements Runnable {

        private ReConnect reconnector;
        /**
         * Set once by reconnectedWithSuccess from the ReConnect thread.
         */
        private boolean reconnected = false;
        /**
         * Set when the user re-enters the right password; run resets it when the user chooses to
         * keep waiting.
         */
        private boolean passwordConfirmed = false;
        /**
         * These two flags let the listeners and run avoid opening a second dialog, and let
         * reconnectedWithSuccess close the exit question.
         */
        private boolean passwordDialogShowing = false;
        private boolean screenSaverDialogShowing = false;
        /**
         * Serializes the two dialogs so that only one is open at a time.
         */
        private final Object DIALOG_LOCK = new Object();

        Control() {
            passwordConfirmed = false;
            reconnected = false;
            reconnector = new ReConnect();
            new Thread(reconnector).start();
        }

        /**
         * Asks whether to exit. Closing the dialog gives null, No gives true (keep waiting), and
         * Yes or any other answer gives false (exit).
         */
        private Boolean showScreenSaverDlg() {
            synchronized (DIALOG_LOCK) {
                try {
                    screenSaverDialogShowing = true;
                    int rslt = KOptionPane.showOptionDialog(DesktopMain.sharedInstance(),
                            lng("Communication with server was terminated.") + "\n" + lng("Do you want to exit?"),
                            lng("Network error"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            null,
                            null);
                    if (rslt == JOptionPane.CLOSED_OPTION) {
                        return null;
                    } else if (rslt == JOptionPane.NO_OPTION) {
                        return true;
                    } else {
                        return false;
                    }
                } finally {
                    screenSaverDialogShowing = false;
                }
            }
        }

        /**
         * Returns null unless the dialog is confirmed with OK. Returns true only for a non-empty
         * entry equal to the logged-in user's stored password, and false otherwise.
         */
        private Boolean showPasswdDlg() {
            synchronized (DIALOG_LOCK) {
                try {
                    passwordDialogShowing = true;
                    Object m[] = new Object[2];
                    m[0] = lng("Please, re-enter your password");
                    m[1] = new JPasswordField();
                    int result = KOptionPane.showOptionDialog(DesktopMain.sharedInstance(),
                            m,
                            lng("Password"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            null,
                            null);
                    if (result != JOptionPane.OK_OPTION) {
                        return null;
                    } else {
                        JPasswordField pf = (JPasswordField) m[1];
                        char[] ch = pf.getPassword();
                        if (ch != null && ch.length > 0) {
                            String passwd = new String(ch);
                            if (passwd.equals(userId.getPasswd())) {
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                } finally {
                    passwordDialogShowing = false;
                }
            }
        }

        /**
         * Tries connect every 5 s until it succeeds or cancel is set; any lookup failure counts as
         * a failed try. It only reconnects; the login is done later by run.
         */
        private class ReConnect implements Runnable {

            /**
             * Set by problematicGoodbye so the loop stops and no success is reported.
             */
            private boolean cancel = false;

            public void cancel() {
                cancel = true;
            }

            private boolean reconnect() {
                try {
                    return connect();
                } catch (MalformedURLException mue) {
                } catch (NotBoundException e) {
                } catch (RemoteException re) {
                }
                return false;
            }

            @Override
            public void run() {
                while (!cancel && !reconnect()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                    }
                }
                if (!cancel) {
                    reconnectedWithSuccess();
                }
            }
        }
        /**
         * True while the overlay covers the main window.
         */
        boolean screenSaver = false;
        private ScreenSaverPane screenSaverPanel;
        /**
         * Kept so that hideScreenSaver can remove the resize listener.
         */
        private ComponentListener layerPaneListener = null;
        /**
         * Windows shielded by KOptionPane.protectOwnedWindows while the overlay is up and released
         * in hideScreenSaver; the keys are weak.
         */
        private final Map<Window, Object> protectedWindows = new WeakHashMap<Window, Object>();
        /**
         * Replaces the main window's default closing listener while the overlay is up, so closing
         * the window asks for the password instead.
         */
        private final WindowListener saverWindowClosingListener = new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                if (!passwordConfirmed && !passwordDialogShowing) {
                    passwordConfirmed = showPasswdDlg() == Boolean.TRUE;
                }
            }
        };

        /**
         * Does nothing if the overlay is already shown. It swaps the closing listener and puts a
         * clone of the active screen saver on the popup layer, sized to the layered pane and kept
         * so by a resize listener. It then closes owned popups and modal dialogs and shields the
         * remaining owned windows. A click on the overlay asks for the password unless it is
         * already confirmed or a dialog is open.
         */
        public void showScreenSaver() {
            if (screenSaver) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The curtain is stopped later on the event dispatch thread, not on the
                    // calling thread.
                    ScreenSaverCurtain.stop();
                }
            });
            DesktopMain.sharedInstance().removeWindowListener(DesktopMain.defaultWindowClosingListener);
            DesktopMain.sharedInstance().addWindowListener(saverWindowClosingListener);
            JRootPane rootPane = DesktopMain.sharedInstance().getRootPane();
            screenSaverPanel = new ScreenSaverPane(ScreenSaverRegistryImpl.instance.getActiveScreenSaver().cloneScreenSaver());
            screenSaverPanel.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent ev) {
                    if (!passwordConfirmed && !passwordDialogShowing) {
                        passwordConfirmed = showPasswdDlg() == Boolean.TRUE;
                    }
                }
            });
            screenSaverPanel.setVisible(true);
            JLayeredPane layeredPane = rootPane.getLayeredPane();
            layeredPane.addComponentListener(layerPaneListener = new ComponentListener() {

                @Override
                public void componentResized(ComponentEvent e) {
                    Component c = e.getComponent();
                    Dimension size = c.getSize();
                    screenSaverPanel.setBounds(0, 0, size.width, size.height);
                }

                @Override
                public void componentMoved(ComponentEvent e) {
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                }

                @Override
                public void componentShown(ComponentEvent e) {
                }
            });
            Dimension size = layeredPane.getSize();
            screenSaverPanel.setBounds(0, 0, size.width, size.height);
            layeredPane.add(screenSaverPanel, JLayeredPane.POPUP_LAYER);
            KOptionPane.closeOwnedKPopupMenus(DesktopMain.sharedInstance());
            KOptionPane.closeOwnedModalDialogs(DesktopMain.sharedInstance());
            KOptionPane.protectOwnedWindows(DesktopMain.sharedInstance(), protectedWindows);
            DesktopMain.sharedInstance().getContentPane().doLayout();
            DesktopMain.sharedInstance().repaint(1);
            screenSaver = true;
        }

        /**
         * Undoes showScreenSaver. It stops the saver, removes the resize listener and the overlay,
         * and lays the window out again. Then it releases the protected windows and restores the
         * default closing listener.
         */
        public void hideScreenSaver() {
            if (!screenSaver) {
                return;
            }
            screenSaverPanel.stop();
            JRootPane rootPane = DesktopMain.sharedInstance().getRootPane();
            JLayeredPane layeredPane = rootPane.getLayeredPane();
            if (layerPaneListener != null) {
                layeredPane.removeComponentListener(layerPaneListener);
                layerPaneListener = null;
            }
            layeredPane.remove(screenSaverPanel);
            DesktopMain.sharedInstance().invalidate();
            DesktopMain.sharedInstance().validate();
            DesktopMain.sharedInstance().repaint(1);
            screenSaverPanel = null;
            KOptionPane.unprotectOwnedWindows(DesktopMain.sharedInstance(), protectedWindows);
            DesktopMain.sharedInstance().removeWindowListener(saverWindowClosingListener);
            DesktopMain.sharedInstance().addWindowListener(DesktopMain.defaultWindowClosingListener);
            screenSaver = false;
        }

        /**
         * Runs once per Control. If the exit question is open, it is closed, so the dialog call in
         * run returns and sees reconnected.
         */
        private synchronized void reconnectedWithSuccess() {
            if (reconnected) {
                return;
            }
            DebugOutput.print(">>> Connection recovered. ");
            reconnected = true;
            if (screenSaverDialogShowing) {
                KOptionPane.closeOwnedModalDialogs(DesktopMain.sharedInstance());
            }
        }

        /**
         * Logs in again with the stored user and observer. A ShutdownException ends it quietly,
         * and other remote failures are logged; both give false.
         */
        private boolean relogin() {
            try {
                return login(userId, expireObserver);
            } catch (ShutdownException e) {
            } catch (RemoteException ex) {
                Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
        }

        /**
         * Stops the reconnect thread before exiting through DesktopMain with code 61.
         */
        private void problematicGoodbye() {
            reconnector.cancel();
            DesktopMain.goodBye(61);
        }

        /**
         * Saves the desktop locally, then loops once a second until the link is back and the
         * password confirmed. While the overlay is down, or after a password was confirmed, the
         * exit question is asked. Yes exits, No clears passwordConfirmed and goes on, and closing
         * asks again. A reconnection during the question leaves the loop at once. The overlay is
         * then shown, and once reconnected the password is asked. On leaving, the overlay is
         * hidden, the user logged in again and a desktop save scheduled.
         */
        @Override
        public void run() {
            if (DesktopMain.sharedInstance() == null) {
                return;
            }
            DesktopSaveManager.saveDesktopLocallyNow();
            reconnectLoop:
            while (!reconnected || !passwordConfirmed) {
                // Reached again after a password was confirmed before the link came back, so the
                // user is asked again whether to exit.
                if (passwordConfirmed || !screenSaver) {
                    Boolean showScreenSaverRes = null;
                    do {
                        if (showScreenSaverRes != null) {
                            if (Boolean.FALSE.equals(showScreenSaverRes)) {
                                problematicGoodbye();
                            } else {
                                passwordConfirmed = false;
                            }
                            break;
                        }
                        showScreenSaverRes = showScreenSaverDlg();
                        if (reconnected) {
                            // Leaves without a password check; the overlay, if it is up, is still
                            // hidden after the loop.
                            break reconnectLoop;//autoSuccess
                        }
                    } while (true);
                }
                if (!screenSaver) {
                    showScreenSaver();
                }
                if (reconnected && !passwordConfirmed && ! passwordDialogShowing) {
                    passwordConfirmed = showPasswdDlg() == Boolean.TRUE;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            if (screenSaver) {
                hideScreenSaver();
            }
            relogin();
            DesktopSaveManager.saveDesktopSoon();
        }
    }

    /**
     * Looks up the key in the "Desktop" message bundle through IntlObj.
     */
    static public String lng(String key) {
        return IntlObj.createMessage("Desktop", key);
    }

    /**
     * Changes the password on the given broker and returns true when the server issued a new
     * handle.
     */
    static interface ChangePass {

        boolean changePass(BrokerHandler broker, char[] oldPass, char[] newPass);
    }

    /**
     * Callbacks for password expiry during login. warning is called for a password close to
     * expiry, with the handle from the exception. expired must return true for login to continue
     * with the handle stored by ChangePass.
     */
    static interface ExpireObserver {

        void warning(BrokerHandler broker, int daysToExpire, ChangePass changePass);

        boolean expired(ChangePass changePass);
    }

    /**
     * Carries what the server needs for a password change after login reported expiry. The new
     * handle goes into brokers[0], a single-element array shared with login, which reads it after
     * the observer returns.
     */
    private class ChangePassImpl implements ChangePass {

        private final UserId userId;
        private final byte[] wildCard;
        private final BrokerHandler[] brokers;

        public ChangePassImpl(UserId userId, byte[] wildCard, BrokerHandler[] brokers) {
            this.userId = userId;
            this.wildCard = wildCard;
            this.brokers = brokers;
        }

        @Override
        public boolean changePass(BrokerHandler broker, char[] oldPass, char[] newPass) {
            BrokerHandler handler;
            try {
                // Uses the server handle of the enclosing connection. A remote failure is logged
                // and reported as false, leaving brokers[0] unchanged.
                handler = server.changePass(broker, userId, wildCard, oldPass, newPass);
            } catch (RemoteException ex) {
                Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
            brokers[0] = handler;
            return handler != null;
        }
    }
    /**
     * Parsed once at class load from the system property read by getLogLevel.
     */
    static int logLevel = DebugOutput.parseLevel(getLogLevel());
    /**
     * Idle time after which the probe actually contacts the broker.
     */
    private final static long CONNECTION_CHECK_TIMEOUT = 10000;//10s
    /**
     * Epoch milliseconds of the last recorded server call, shared by all connections; zero until
     * the first call.
     */
    private static long lastServerActivity = 0;

    private static void registerServerActivity() {
        lastServerActivity =  System.currentTimeMillis();
    }

    /**
     * Example: at 100000 ms with last activity at 95000 ms, 95000 > 90000 is true and the probe is
     * skipped; with last activity at 89000 it is false.
     */
    private boolean checkForServerActivity() {
        return lastServerActivity > (System.currentTimeMillis() - CONNECTION_CHECK_TIMEOUT);
    }

    private static String getLogLevel() {
        return System.getProperty("so.kernel.client.connection.logLevel");
    }

    /**
     * Asks the factory whether the combined call is wanted. Any failure during it clears the
     * static request and response, so the getters fall back to per-item server calls. The leftover
     * index map is then ignored, because getBundle checks the request first. The status message is
     * popped in the finally.
     */
    private void postLoginSingleInit() {
        final SingleRemoteRequest req = SingleRemoteRequestFactory.getInstance();
        if (req.isCallingNeeded()) {
            try {
                StatusLine.getInstance().pushMessage(" Loading client info...");
                initSingleResponse();
            } catch (Exception e) {
                singleRequest = null;
                singleResponse = null;
                Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, e);
            } finally {
                StatusLine.getInstance().popMessage();
            }
        }
    }

    /**
     * Takes the writer side so that no getter reads half-filled fields. It stores the request
     * before the remote call and builds the index map from the requested resource names in order.
     * It then loads each resource through Resource.getResource for the request's locale. A missing
     * resource is logged, and the rest still load.
     */
    private void initSingleResponse() throws ServerTemporaryOutException, RemoteException {
        singleRequestMutex.enterWriter();
        singleRequest = SingleRemoteRequestFactory.getInstance();
        if (singleRequest.isCallingNeeded()) {
            try {
                registerServerActivity();
                PleaseWait.enterSection();
                final BrokerHandler bh = this.getBrokerHandler();
                singleResponse = bh.singleClientInit(singleRequest);
                singleResponseBundleIndexes = new HashMap<String, Integer>();
                if (singleRequest.getLocale() != null) {
                    String[] res = singleRequest.getResourcesToLoad();
                    for (int i = 0; i < res.length; i++) {
                        try {
                            // The index is stored before the load, so it stays even when that
                            // resource is missing.
                            singleResponseBundleIndexes.put(res[i], i);
                            Resource.getResource(res[i], singleRequest.getLocale());
                        } catch (MissingResourceException e) {
                            Logger.getLogger(ConnectionToServerImpl.class.getName()).log(Level.SEVERE, null, e);
                        }
                    }
                }
            } finally {
                singleRequestMutex.leaveWriter();
                PleaseWait.leaveSection();
            }
        }
    }

    /**
     * Once the request and the index map are gone, the getters ask the server again.
     */
    void zapSingleResponse() {
        singleRequestMutex.enterWriter();
        if (singleResponse != null) {
            // The old response is told to clear its contents before the reference is dropped.
            singleResponse.clear();
        }
        singleResponse = null;
        singleRequest = null;
        singleResponseBundleIndexes = null;
        singleRequestMutex.leaveWriter();
    }
}
