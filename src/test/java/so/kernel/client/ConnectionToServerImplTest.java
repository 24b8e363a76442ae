/*
 * Tests ConnectionToServerImpl against a fresh AppServerStandIn per test, on a free port and with
 * its own temporary cache directory. Each test connects, then logs in with an Observer that
 * records password warnings and expiries in "seen" and can change the password. The server's
 * per-method call counter shows which requests went remote. It also shows which requests were
 * answered from data sent earlier, with begin or in the single login response. dropBrokers is used
 * to check that calls and transactions recover by logging in again. Every connection made through
 * connection() is kept, so @AfterEach can log off the ones still logged in before stopping the
 * server.
 */
package so.kernel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import so.i18n.IntlObj;
import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.BrokerHandler;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopRecord;
import so.kernel.core.FindOperation;
import so.kernel.core.OperationClass;
import so.kernel.core.Transaction;
import so.kernel.core.UserId;
import so.kernel.core.cache.Util;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ExpirePasswordException;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailItem;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;
import so.stub.AppServerStandIn;

/** The connection, against the server stand-in on a free loopback port. */
class ConnectionToServerImplTest {

    private AppServerStandIn server;
    /**
     * Shared by every Observer of a test, because Observer is an inner class writing into this
     * list.
     */
    private final List<String> seen = new ArrayList<String>();

    /** Records warnings/expiries; changes the password to newPass when it is set. */
    private class Observer implements ConnectionToServerImpl.ExpireObserver {

        /**
         * With newPass null, warning only records the days, and expired records and returns false,
         * which fails the login.
         */
        String oldPass;
        String newPass;

        @Override
        public void warning(BrokerHandler broker, int days, ConnectionToServerImpl.ChangePass cp) {
            // Records the days left, then "changed " plus the result of the change made through
            // the broker already logged in.
            seen.add("warning " + days);
            if (newPass != null) {
                seen.add("changed " + cp.changePass(broker, oldPass.toCharArray(), newPass.toCharArray()));
            }
        }

        @Override
        public boolean expired(ConnectionToServerImpl.ChangePass cp) {
            seen.add("expired");
            // Passes no broker because no session exists yet; the login goes on only when the
            // change returns true.
            return newPass != null && cp.changePass(null, oldPass.toCharArray(), newPass.toCharArray());
        }
    }

    @BeforeEach
    void start() throws Exception {
        // A new cache directory per test, so data cached by one test cannot answer another.
        System.setProperty("so.cache.dir", Files.createTempDirectory("so-cache").toString());
        // Relative path, so the tests expect the project root as the working directory.
        server = new AppServerStandIn(new File("stubs/appserver.properties"));
        server.start(0);
    }

    /** Logged-off connections leave the stopped server alone (their periodic check does nothing). */
    @AfterEach
    void stop() throws Exception {
        // Only connections still logged in are logged off; those the test already logged off are
        // left alone.
        for (ConnectionToServerImpl c : connections) {
            if (c.isLogin()) {
                c.logoff();
            }
        }
        server.stop();
    }

    private final List<ConnectionToServerImpl> connections = new ArrayList<ConnectionToServerImpl>();

    private ConnectionToServerImpl connection() {
        ConnectionToServerImpl c = new ConnectionToServerImpl(server.url());
        connections.add(c);
        return c;
    }

    /**
     * Fails the test unless connect and login both return true; a wrong password surfaces as an
     * exception from login, not as false.
     */
    private ConnectionToServerImpl login(String user, String pass, Observer o) throws Exception {
        ConnectionToServerImpl c = connection();
        assertTrue(c.connect());
        assertTrue(c.login(new UserId(user, pass), o == null ? new Observer() : o));
        return c;
    }

    @Test
    void loginAndLogoff() throws Exception {
        ConnectionToServerImpl c = connection();
        assertTrue(c.connect());
        // A wrong password throws RemoteException and leaves the connection logged off.
        assertThrows(RemoteException.class, () -> c.login(new UserId("alice", "wrong"), new Observer()));
        assertFalse(c.isLogin());
        assertTrue(c.login(new UserId("alice", "alice1"), new Observer()));
        assertEquals("alice", c.getUserName());
        assertEquals(Integer.valueOf(1), c.getUserId());
        // The interrupt flag is set before the check; passwordEquals must still compare and leave
        // the flag set. Thread.interrupted() then clears it for later tests.
        Thread.currentThread().interrupt();
        assertFalse(c.passwordEquals("wrong"), "an interrupted check still compares");
        assertTrue(Thread.interrupted());
        assertTrue(c.logoff());
        assertFalse(c.isLogin());
        // alice's password is neither near expiry nor expired, so the observer was never called.
        assertTrue(seen.isEmpty());
    }

    @Test
    void passwordNearExpiryWarnsAndCanBeChanged() throws Exception {
        Observer o = new Observer();
        o.oldPass = "bob1";
        o.newPass = "bob2";
        // bob's password is five days from expiry, so login calls warning, and the observer
        // changes bob1 to bob2 during that login.
        login("bob", "bob1", o).logoff();
        assertEquals(Arrays.asList("warning 5", "changed true"), seen);
        seen.clear();
        // After the change the old password is refused, and the new one logs in without a warning.
        assertThrows(RemoteException.class, () -> login("bob", "bob1", null));
        login("bob", "bob2", null).logoff();
        assertTrue(seen.isEmpty(), "a new password is valid for longer: no warning");
    }

    @Test
    void expiredPasswordMustBeChangedFirst() throws Exception {
        Observer o = new Observer();
        // carol's password has expired. Attempt one has no newPass, and attempt two fails the
        // change with a wrong old password; both throw. Only attempt three succeeds, and each
        // attempt called expired once.
        assertThrows(ExpirePasswordException.class, () -> login("carol", "carol1", o));
        o.oldPass = "wrong";
        o.newPass = "carol2";
        assertThrows(ExpirePasswordException.class, () -> login("carol", "carol1", o));
        o.oldPass = "carol1";
        ConnectionToServerImpl c = login("carol", "carol1", o);
        assertTrue(c.isLogin());
        assertEquals(Arrays.asList("expired", "expired", "expired"), seen);
    }

    @Test
    void remoteCallsThroughTheBroker() throws Exception {
        ConnectionToServerImpl c = login("alice", "alice1", null);
        Properties bundle = new Properties();
        // getBundle returns the bundle as Properties-format bytes.
        bundle.load(new ByteArrayInputStream(c.getBundle("Desktop", new Locale("cs"), null)));
        assertEquals("Heslo", bundle.getProperty("Password"));
        assertEquals("SOClass", c.loadClientProperties().getProperty("ApplicationName"));
        assertTrue(c.saveAppPreferences(1, "KeyboardShortcuts", new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, c.loadAppPreferences(1, "KeyboardShortcuts", null));
        // One boolean per requested right: right 1 is granted and right 4 is not.
        assertArrayEquals(new boolean[]{true, false}, c.checkAccessRight("Invoices", 1, new int[]{1, 4}));
        BinderShortcut[] library = c.getDocLibraryTree();
        // A shortcut's toString is the binder name, and getPath is its parent folder.
        assertEquals("Invoices /Finance, Orders /Sales", library[0] + " " + library[0].getPath() + ", " + library[1] + " " + library[1].getPath());
        AbstractOperation[] ops = c.getValidOperations("Invoices").toArray();
        assertTrue(ops[0] instanceof FindOperation && ops[ops.length - 1] instanceof OperationClass);
        Object found = c.find("Invoices", 1, new SearchCriteria("acme"));
        assertEquals("Invoice 2024-001 Acme Ltd", ((ResultItem[]) found)[0].getText());
        assertEquals(1, ((ResultItem[]) found).length);
        assertEquals("1.0", c.getModuleVersions().get("kernel"));
        X509Certificate leaf = (X509Certificate) c.getCertificates().get(0)[0];
        // Some trusted CA's subject must equal the issuer of the first certificate in the server's
        // first chain.
        assertTrue(c.getTrustedKeyStore().stream().anyMatch(ca -> ca.getSubjectX500Principal().equals(leaf.getIssuerX500Principal())));
        assertEquals("localhost", c.sendJNDIRequest("mail/host"));
        // An unknown JNDI name is raised as NamingException.
        assertThrows(NamingException.class, () -> c.sendJNDIRequest("no/such"));

        c.sendMail(new InnerMail(new String[]{"bob"}, "Hello", "Text"));
        assertEquals("Hello", c.checkSentFolder()[0].getSubject());
        Observer o = new Observer();
        // bob's login warns of the near expiry again, but with no newPass the observer only
        // records it.
        ConnectionToServerImpl bob = login("bob", "bob1", o);
        MailItem[] inbox = bob.checkMailBox();
        assertEquals("alice", inbox[0].getFrom());
        // deleteMail returns one entry per deleted id, after which the inbox is empty.
        assertEquals(1, bob.deleteMail(new int[]{inbox[0].getId()}).length);
        assertEquals(0, bob.checkMailBox().length);

        int logins = server.calls("login");
        // After the brokers are dropped, the next call must succeed anyway, and the login counter
        // shows the connection logged in exactly once more.
        server.dropBrokers();
        assertEquals("1.0", c.getModuleVersions().get("mail"));
        assertEquals(logins + 1, server.calls("login"), "the dropped broker was rebuilt by a new login");
    }

    @Test
    void transactions() throws Exception {
        ConnectionToServerImpl c = login("alice", "alice1", null);
        // A transaction created with a DataSet; startTransaction then returns it by name twice
        // without a startTransaction call reaching the server.
        Transaction t = c.createTransaction("Invoices", 1, "New", new DataSet("invoice"));
        assertEquals("invoice", c.startTransaction(t, null).getName());
        assertEquals("invoice", c.startTransaction(t, null).getName());
        assertEquals(0, server.calls("startTransaction"), "the start result came with begin");
        // applyMiddleEvent returns the number of middle events applied so far; commit returns id 1
        // with both events as content.
        assertEquals(1, c.applyMiddleEvent(t, new ServerEvent(7, "a")).getContent());
        assertEquals(2, c.applyMiddleEvent(t, new ServerEvent(8, "b")).getContent());
        ServerEvent done = c.commitTransaction(t, null, null, null);
        assertEquals(1, done.getId());
        assertEquals(2, ((ServerEvent[]) done.getContent()).length);
        // Once committed, further middle events, commit and rollback are all refused remotely.
        assertThrows(RemoteException.class, () -> c.applyMiddleEvent(t, new ServerEvent(9, "c")), "the server refuses a closed transaction");
        assertThrows(RemoteException.class, () -> c.commitTransaction(t, null, null, null));
        assertThrows(RemoteException.class, () -> c.rollbackTransaction(t, null));

        Transaction r = c.createTransaction("Invoices", 1, "New", null);
        assertArrayEquals(new boolean[]{true}, c.checkAccessRightGCF(r, new int[]{3}));
        // The rollback's closing event gets id 2, after which the rights check on that transaction
        // is refused.
        assertEquals(2, c.rollbackTransaction(r, null).getId());
        assertThrows(RemoteException.class, () -> c.checkAccessRightGCF(r, new int[]{3}));

        Transaction x = c.createTransaction("Invoices", 1, "New", null);
        // checkTransaction is true while open and false after cancelTransaction.
        assertTrue(c.checkTransaction(x));
        c.cancelTransaction(x);
        assertFalse(c.checkTransaction(x));
        // Without the Design right, createTransaction returns null instead of throwing.
        assertNull(c.createTransaction("Invoices", 1, "Design", null), "no right to Design");
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void commitAndRollbackAfterDroppedBroker() throws Exception {
        // Runs in a separate thread under a 30 s timeout, so a recovery that hangs fails the test
        // instead of blocking the run.
        ConnectionToServerImpl c = login("alice", "alice1", null);
        Transaction t = c.createTransaction("Invoices", 1, "New", null);
        c.applyMiddleEvent(t, new ServerEvent(7, "a"));
        // The broker is dropped after one middle event. The commit still returns id 1 with that
        // single event, and the transaction is then closed.
        server.dropBrokers();
        ServerEvent done = c.commitTransaction(t, null, null, null);
        assertEquals(1, done.getId());
        assertEquals(1, ((ServerEvent[]) done.getContent()).length);
        assertFalse(c.checkTransaction(t));

        Transaction r = c.createTransaction("Invoices", 1, "New", null);
        // The same for rollback: dropped between create and rollback, it still closes with id 2.
        server.dropBrokers();
        assertEquals(2, c.rollbackTransaction(r, null).getId());
        assertFalse(c.checkTransaction(r));
    }

    @Test
    void singleRequestAfterLogin() throws Exception {
        ConnectionToServerImpl first = login("alice", "alice1", null);
        // Saves desktop version 3 with data {9} and its hash, so the later loadDesktop has
        // something to return.
        DesktopRecord saved = new DesktopRecord(3, new byte[]{9}, Util.hash(new byte[]{9}));
        first.saveDesktop(saved);
        first.logoff();
        Locale defaultLocale = Locale.getDefault();
        // Czech as default locale, and this connection as DesktopMain's, so the login's single
        // request asks for cs and IntlObj translates through it; both are undone in finally.
        Locale.setDefault(new Locale("cs"));
        ConnectionToServerImpl c = connection();
        DesktopMain.connection = c;
        try {
            assertTrue(c.connect());
            assertTrue(c.login(new UserId("alice", "alice1"), new Observer()));
            assertEquals(new Locale("cs"), SingleRemoteRequestFactory.getInstance().getLocale());
            assertEquals("Chyba s\u00edt\u011b", IntlObj.createMessage("Desktop", "Network error"));
            // A key missing from the bundle comes back unchanged.
            assertEquals("No such key", IntlObj.createMessage("Desktop", "No such key"));
        } finally {
            Locale.setDefault(defaultLocale);
            DesktopMain.connection = null;
        }
        // One singleClientInit per login: the first connection's and this one's.
        assertEquals(2, server.calls("singleClientInit"));
        assertEquals(0, server.calls("getBundle"), "bundles came with the single response");
        Locale locale = new Locale("cs");
        // The expected remote getBundle count while answers still come from the single response.
        int bundles = 0;
        assertNotNull(c.getBundle("Desktop", locale, null));
        assertEquals("#,##0.00", c.loadFormatDictionary(null).getFormats().get("amount"));
        assertArrayEquals(new byte[]{9}, c.loadDesktop(0, null).getData());
        assertEquals(1, c.getAvailableReferenceTables().length);
        assertEquals(Arrays.asList("en", "cs"), Arrays.asList(c.supportedLng()));
        assertEquals(2, ((BinderShortcut[]) Util.loadRetVal(c.getDocLibraryTree1(null))).length);
        assertEquals(bundles, server.calls("getBundle"));
        // Bundle, formats, desktop, reference tables, languages and library tree were all answered
        // from the single response without their own remote calls.
        assertEquals(0, server.calls("loadDesktop") + server.calls("supportedLng") + server.calls("loadFormatDictionary"));

        // Once the single response is dropped, each call goes remote once: one getBundle, plus one
        // each of loadDesktop, supportedLng and loadFormatDictionary, three in total.
        c.zapSingleResponse();
        assertNotNull(c.getBundle("Desktop", locale, null));
        assertEquals("#,##0.00", c.loadFormatDictionary(null).getFormats().get("amount"));
        assertEquals(3, c.loadDesktop(0, null).getVersion());
        assertEquals(2, c.supportedLng().length);
        assertEquals(bundles + 1, server.calls("getBundle"));
        assertEquals(3, server.calls("loadDesktop") + server.calls("supportedLng") + server.calls("loadFormatDictionary"));
    }
}
