/*
 * STAND-IN: a plain replacement for the application server, a host this project does not have.
 * An RMI registry on loopback with a ServerHandler (bound as "SOClass") and one BrokerHandler per
 * login, everything in memory; users, binders, bundles, formats and certificates come from
 * stubs/appserver.properties. Not shipped with the main code.
 */
package so.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import so.kernel.core.CommonFormatDictionary;
import so.kernel.core.DataSet;
import so.kernel.core.ReferenceObject;
import so.kernel.core.ServerHandler;
import so.kernel.core.BrokerHandler;
import so.kernel.core.UserId;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ExpirePasswordException;

public class AppServerStandIn implements ServerHandler {

    /** The name the ServerHandler is bound under in the registry. */
    public static final String NAME = "SOClass";

    final Properties data = new Properties();
    final File dataDir;
    final Map<String, Integer> daysToExpire = new ConcurrentHashMap<String, Integer>();
    final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    final Map<String, byte[]> wildcards = new ConcurrentHashMap<String, byte[]>();
    /** Per user: desktop record and app preferences (name -> bytes). */
    final Map<String, Object> desktops = new ConcurrentHashMap<String, Object>();
    final Map<String, Map<String, byte[]>> appPrefs = new ConcurrentHashMap<String, Map<String, byte[]>>();
    final Mail mail = new Mail();
    final AtomicInteger transactionIds = new AtomicInteger(100);
    /** Per user: open transactions (id -> middle events so far) and their binders; a dropped broker leaves them. */
    final Map<String, Map<Integer, List<ServerEvent>>> transactions = new ConcurrentHashMap<String, Map<Integer, List<ServerEvent>>>();
    final Map<String, Map<Integer, String>> transactionBinders = new ConcurrentHashMap<String, Map<Integer, String>>();
    /** Calls per method name, for tests that check whether a call reached the server. */
    final Map<String, AtomicInteger> calls = new ConcurrentHashMap<String, AtomicInteger>();
    final List<BrokerImpl> brokers = new ArrayList<BrokerImpl>();
    private Registry registry;
    private int port;

    public AppServerStandIn(File dataFile) throws IOException {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        InputStream in = new FileInputStream(dataFile);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        for (String key : data.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length == 3 && k[0].equals("user") && k[2].equals("password")) {
                passwords.put(k[1], data.getProperty(key));
                daysToExpire.put(k[1], Integer.parseInt(data.getProperty("user." + k[1] + ".expires", "365")));
            }
        }
    }

    /** The data file: system property so.stub.data, else stubs/appserver.properties. */
    public static File defaultDataFile() {
        return new File(System.getProperty("so.stub.data", "stubs/appserver.properties"));
    }

    /** Starts registry and server on the loopback port (0 = a free one); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        if (port == 0) {
            ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            port = s.getLocalPort();
            s.close();
        }
        this.port = port;
        // After a stop the port's server socket may take a moment to close.
        for (int i = 0; registry == null; i++) {
            try {
                registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
            } catch (java.rmi.server.ExportException e) {
                if (i == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
        registry.rebind(NAME, UnicastRemoteObject.exportObject(this, port, null, LOOPBACK));
        return port;
    }

    /** Unexports brokers, server and registry: clients meet connection errors. */
    public synchronized void stop() {
        dropBrokers();
        unexport(this);
        unexport(registry);
        registry = null;
    }

    /** Stops and starts again on the same port; users' data (passwords, desktops, mail) stays. */
    public synchronized void restart() throws IOException {
        stop();
        start(port);
    }

    /** Unexports every live broker: the next broker call meets NoSuchObjectException. */
    public synchronized void dropBrokers() {
        for (BrokerImpl b : brokers) {
            unexport(b);
        }
        brokers.clear();
    }

    public String url() {
        return "rmi://127.0.0.1:" + port + "/" + NAME;
    }

    public int calls(String method) {
        AtomicInteger n = calls.get(method);
        return n == null ? 0 : n.get();
    }

    void count(String method) {
        calls.putIfAbsent(method, new AtomicInteger());
        calls.get(method).incrementAndGet();
    }

    private static void unexport(java.rmi.Remote r) {
        try {
            if (r != null) {
                UnicastRemoteObject.unexportObject(r, true);
            }
        } catch (NoSuchObjectException e) {
        }
    }

    /** Usage: AppServerStandIn [port] (default 1099); data file from -Dso.stub.data. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        AppServerStandIn s = new AppServerStandIn(defaultDataFile());
        s.start(port);
        System.out.println("Stand-in application server at " + s.url() + " (Ctrl+C ends it)");
        Thread.currentThread().join();
    }

    /** Accepts connections on the loopback interface only. */
    static final RMIServerSocketFactory LOOPBACK = new LoopbackFactory();

    static final class LoopbackFactory implements RMIServerSocketFactory, Serializable {

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LoopbackFactory;
        }

        @Override
        public int hashCode() {
            return 1;
        }
    }

    // ---- data file helpers ----
    String prop(String key) {
        return data.getProperty(key);
    }

    /** Comma separated list property, empty when missing. */
    List<String> list(String key) {
        String v = data.getProperty(key, "").trim();
        List<String> l = new ArrayList<String>();
        for (String s : v.split(",")) {
            if (s.trim().length() > 0) {
                l.add(s.trim());
            }
        }
        return l;
    }

    /** Entries prefix+X=value, as X -> value, sorted by X. */
    Map<String, String> entries(String prefix) {
        Map<String, String> m = new TreeMap<String, String>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                m.put(key.substring(prefix.length()), data.getProperty(key));
            }
        }
        return m;
    }

    List<X509Certificate> certificates(String key) throws RemoteException {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (String path : list(key)) {
            try {
                InputStream in = new FileInputStream(new File(dataDir, path));
                try {
                    for (Object c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        certs.add((X509Certificate) c);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new RemoteException("Cannot read certificate " + path, e);
            }
        }
        return certs;
    }

    /** Bundle text of name for the locale: entries bundle.NAME.TAG.key, most specific tag first. */
    byte[] bundle(String name, Locale locale) throws RemoteException {
        Properties p = new Properties();
        List<String> tags = new ArrayList<String>(Arrays.asList("root", locale.getLanguage(), locale.toString()));
        for (String tag : tags) {
            p.putAll(entries("bundle." + name + "." + tag + "."));
        }
        if (p.isEmpty()) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            p.store(out, null);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RemoteException("bundle", e);
        }
    }

    CommonFormatDictionary formats() {
        return new CommonFormatDictionary(entries("format."));
    }

    ReferenceObject[] referenceTables() {
        List<ReferenceObject> tables = new ArrayList<ReferenceObject>();
        for (String table : entries("reference.").keySet()) {
            tables.add(referenceTable(table));
        }
        return tables.toArray(new ReferenceObject[0]);
    }

    /** Rows of reference.NAME=v1,v2: one DataSet per value with fields "name" and "value". */
    ReferenceObject referenceTable(String table) {
        List<DataSet> rows = new ArrayList<DataSet>();
        for (String v : list("reference." + table)) {
            DataSet row = new DataSet(table);
            row.add("value").tryToSetContent(v);
            rows.add(row);
        }
        return new ReferenceObject(1, rows);
    }

    // ---- ServerHandler ----
    @Override
    public BrokerHandler login(UserId userId, boolean relogin, Map<String, Object> seInfo) throws RemoteException {
        count("login");
        String user = userId.getLoginName();
        String pass = user == null ? null : passwords.get(user);
        if (pass == null || !pass.equals(userId.getPasswd())) {
            throw new AccessException("Wrong user name or password");
        }
        int days = daysToExpire.get(user);
        int warn = Integer.parseInt(data.getProperty("passwordWarnDays", "14"));
        if (days <= 0) {
            throw new ExpirePasswordException(true, newWildcard(user), null, days);
        }
        BrokerHandler broker = newBroker(user);
        if (days <= warn) {
            throw new ExpirePasswordException(false, newWildcard(user), broker, days);
        }
        return broker;
    }

    private byte[] newWildcard(String user) {
        byte[] w = new byte[16];
        new SecureRandom().nextBytes(w);
        wildcards.put(user, w);
        return w;
    }

    synchronized BrokerHandler newBroker(String user) throws RemoteException {
        if (!transactions.containsKey(user)) {
            transactions.put(user, new ConcurrentHashMap<Integer, List<ServerEvent>>());
            transactionBinders.put(user, new ConcurrentHashMap<Integer, String>());
        }
        BrokerImpl b = new BrokerImpl(this, user);
        BrokerHandler stub = (BrokerHandler) UnicastRemoteObject.exportObject(b, port, null, LOOPBACK);
        brokers.add(b);
        return stub;
    }

    synchronized void removeBroker(BrokerImpl b) {
        brokers.remove(b);
        unexport(b);
    }

    @Override
    public byte[] getBundle(String bundle, Locale locale, byte[] hash) throws RemoteException {
        count("getBundle");
        byte[] b = bundle(bundle, locale);
        return hash != null && Arrays.equals(hash, so.kernel.core.cache.Util.hash(b)) ? null : b;
    }

    @Override
    public Properties loadClientProperties() throws RemoteException {
        count("loadClientProperties");
        Properties p = new Properties();
        p.putAll(entries("client."));
        return p;
    }

    @Override
    public CommonFormatDictionary loadFormatDictionary(byte[] hash) throws RemoteException {
        count("loadFormatDictionary");
        return formats();
    }

    @Override
    public Set<X509Certificate> getTrustedKeyStore() throws RemoteException {
        count("getTrustedKeyStore");
        return new LinkedHashSet<X509Certificate>(certificates("cert.trusted"));
    }

    /**
     * Changes the password when the wildcard is the one given with the expiry notice and the old
     * password is right; the new password is valid for passwordValidDays. A new broker or null.
     */
    @Override
    public BrokerHandler changePass(BrokerHandler broker, UserId userId, byte[] wildcard, char[] oldPass, char[] newPass) throws RemoteException {
        count("changePass");
        String user = userId.getLoginName();
        byte[] w = user == null ? null : wildcards.get(user);
        if (w == null || !Arrays.equals(w, wildcard) || !new String(oldPass).equals(passwords.get(user))
                || newPass == null || newPass.length == 0 || new String(newPass).equals(passwords.get(user))) {
            return null;
        }
        wildcards.remove(user);
        passwords.put(user, new String(newPass));
        daysToExpire.put(user, Integer.parseInt(data.getProperty("passwordValidDays", "90")));
        return newBroker(user);
    }

    /** Mail of all users: messages by id, folders per user (1 Inbox, 2 Sent, 3 Trash). */
    static final class Mail {

        final AtomicInteger ids = new AtomicInteger(1);
        final Map<Integer, so.kernel.core.mail.MailItem> messages = new LinkedHashMap<Integer, so.kernel.core.mail.MailItem>();
        final Map<Integer, String> owners = new HashMap<Integer, String>();
        final Map<String, Map<Integer, String>> folders = new HashMap<String, Map<Integer, String>>();

        synchronized Map<Integer, String> folders(String user) {
            Map<Integer, String> f = folders.get(user);
            if (f == null) {
                f = new TreeMap<Integer, String>();
                f.put(1, "Inbox");
                f.put(2, "Sent");
                f.put(3, "Trash");
                folders.put(user, f);
            }
            return f;
        }
    }
}
