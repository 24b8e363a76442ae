/*
 * STAND-IN: the per-login session (BrokerHandler) of the application server stand-in
 * (AppServerStandIn). Works on the stand-in's in-memory data; not shipped with the main code.
 */
package so.stub;

import java.rmi.RemoteException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;

import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.BrokerHandler;
import so.kernel.core.DataSet;
import so.kernel.core.DesktopInfo;
import so.kernel.core.DesktopRecord;
import so.kernel.core.FindOperation;
import so.kernel.core.KernelEvent;
import so.kernel.core.LinkedFieldFindInfo;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.Operation;
import so.kernel.core.OperationClass;
import so.kernel.core.Operations;
import so.kernel.core.ReferenceObject;
import so.kernel.core.SingleRemoteRequest;
import so.kernel.core.SingleRemoteResponse;
import so.kernel.core.Transaction;
import so.kernel.core.cache.Util;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.CertPaths;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.search.DetailInfo;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;

class BrokerImpl implements BrokerHandler {

    private final AppServerStandIn s;
    private final String user;
    /** The user's open transactions: id -> middle events so far; they outlive this session's broker. */
    private final Map<Integer, List<ServerEvent>> transactions;
    private final Map<Integer, String> transactionBinders;

    BrokerImpl(AppServerStandIn s, String user) {
        this.s = s;
        this.user = user;
        this.transactions = s.transactions.get(user);
        this.transactionBinders = s.transactionBinders.get(user);
    }

    private Object[] args(byte[] b) throws RemoteException {
        return (Object[]) Util.loadRetVal(b);
    }

    // ---- user, desktop, preferences ----
    @Override
    public DesktopInfo getDesktopInfo() {
        s.count("getDesktopInfo");
        return new DesktopInfo(s.data.getProperty("user." + user + ".name", user), null);
    }

    @Override
    public Integer getId() {
        return Integer.valueOf(s.data.getProperty("user." + user + ".id", "0"));
    }

    @Override
    public byte[] getUserBiometricsInfo(int finger) {
        return null;
    }

    @Override
    public boolean logoff() {
        s.count("logoff");
        transactions.clear();
        s.removeBroker(this);
        return true;
    }

    @Override
    public void saveAppPreferences(int versionId, String name, byte[] bytes) {
        s.appPrefs.putIfAbsent(user, new ConcurrentHashMap<String, byte[]>());
        s.appPrefs.get(user).put(name, bytes);
    }

    /** The saved bytes, or null when none are saved or the caller's hash shows it has them. */
    @Override
    public byte[] loadAppPreferences(int versionId, String name, byte[] hash) {
        Map<String, byte[]> m = s.appPrefs.get(user);
        byte[] b = m == null ? null : m.get(name);
        return b == null || (hash != null && Arrays.equals(hash, Util.hash(b))) ? null : b;
    }

    @Override
    public void saveDesktop(DesktopRecord record) {
        s.count("saveDesktop");
        s.desktops.put(user, record);
    }

    @Override
    public DesktopRecord loadDesktop(int versionId, byte[] hash) {
        s.count("loadDesktop");
        return (DesktopRecord) s.desktops.get(user);
    }

    // ---- binders, operations, rights ----
    private BinderShortcut shortcut(int id) {
        String v = s.prop("shortcut." + id);
        if (v == null) {
            return null;
        }
        String[] p = v.split("\\|");
        return new BinderShortcut(id, p[0].trim(), p.length > 1 ? p[1].trim() : "/");
    }

    /**
     * binder.B.operations=find:1:Find,op:2:Open (kind:id:name); binder.B.classes=Reports:5/6 groups
     * operations 5 and 6 into the class Reports, which stands in their place.
     */
    private List<AbstractOperation> operations(Object binder) {
        Map<Integer, Operation> all = new LinkedHashMap<Integer, Operation>();
        for (String o : s.list("binder." + binder + ".operations")) {
            String[] p = o.split(":");
            int id = Integer.parseInt(p[1]);
            all.put(id, "find".equals(p[0]) ? new FindOperation(id, p[2]) : new Operation(id, p[2], "doc".equals(p[0])));
        }
        List<AbstractOperation> classes = new ArrayList<AbstractOperation>();
        for (String c : s.list("binder." + binder + ".classes")) {
            String[] p = c.split(":");
            List<Operation> members = new ArrayList<Operation>();
            for (String id : p[1].split("/")) {
                members.add(all.remove(Integer.valueOf(id.trim())));
            }
            classes.add(new OperationClass(p[0], members.toArray(new Operation[0])));
        }
        List<AbstractOperation> ops = new ArrayList<AbstractOperation>(all.values());
        ops.addAll(classes);
        return ops;
    }

    private List<Operation> flat(Object binder) {
        List<Operation> l = new ArrayList<Operation>();
        for (AbstractOperation o : operations(binder)) {
            l.addAll(o instanceof OperationClass ? Arrays.asList(((OperationClass) o).getOperations()) : Arrays.asList((Operation) o));
        }
        return l;
    }

    private boolean hasRight(Object binder, int operationId) {
        return s.list("rights." + user + "." + binder).contains(String.valueOf(operationId));
    }

    @Override
    public boolean[] checkAccessRight(Object binderName, int shortcutId, int[] operationsKind) {
        s.count("checkAccessRight");
        boolean[] r = new boolean[operationsKind.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = hasRight(binderName, operationsKind[i]);
        }
        return r;
    }

    @Override
    public BinderShortcut getBinderShortcut(int shortcutId) {
        return shortcut(shortcutId);
    }

    @Override
    public byte[] getValidOperations1(Object binderName) throws RemoteException {
        s.count("getValidOperations1");
        return Util.save(new Operations(operations(binderName).toArray(new AbstractOperation[0])));
    }

    @Override
    public byte[] getAccessedOperations(byte[] args) throws RemoteException {
        Object binder = args(args)[1];
        List<AbstractOperation> ops = new ArrayList<AbstractOperation>();
        for (Operation op : flat(binder)) {
            if (hasRight(binder, op.getID())) {
                ops.add(op);
            }
        }
        return Util.save((Object) ops.toArray(new AbstractOperation[0]));
    }

    /** The shortcuts whose binder the user has any right in, by id. */
    @Override
    public BinderShortcut[] getDocLibraryTree() {
        s.count("getDocLibraryTree");
        List<BinderShortcut> l = new ArrayList<BinderShortcut>();
        for (String id : s.entries("shortcut.").keySet()) {
            BinderShortcut b = shortcut(Integer.parseInt(id));
            if (!s.list("rights." + user + "." + b.getBinderName()).isEmpty()) {
                l.add(b);
            }
        }
        l.sort(new Comparator<BinderShortcut>() {
            public int compare(BinderShortcut a, BinderShortcut b) {
                return a.getShortcutId() - b.getShortcutId();
            }
        });
        return l.toArray(new BinderShortcut[0]);
    }

    @Override
    public byte[] getDocLibraryTree1(byte[] hash) throws RemoteException {
        byte[] b = Util.save((Object) getDocLibraryTree());
        return hash != null && Arrays.equals(hash, Util.hash(b)) ? null : b;
    }

    @Override
    public String[] getStatuses(Object binderName) {
        return s.list("binder." + binderName + ".statuses").toArray(new String[0]);
    }

    @Override
    public String[] getAccessedStatuses(Object binderName, LinkedFieldKeyInfo info) {
        return getStatuses(binderName);
    }

    @Override
    public Object[] remoteProcessOperation(BinderShortcut[] shortcuts, Operation op) {
        Object[] r = new Object[shortcuts.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = hasRight(shortcuts[i].getBinderName(), op.getID());
        }
        return r;
    }

    // ---- documents and search: document.N=binder|text ----
    private Map<Integer, String[]> documents(Object binder) {
        Map<Integer, String[]> docs = new LinkedHashMap<Integer, String[]>();
        for (Map.Entry<String, String> e : s.entries("document.").entrySet()) {
            String[] p = e.getValue().split("\\|", 2);
            if (binder == null || p[0].trim().equals(String.valueOf(binder))) {
                docs.put(Integer.valueOf(e.getKey()), new String[]{p[0].trim(), p[1].trim()});
            }
        }
        return docs;
    }

    /** ResultItem[] of the binder's documents whose text contains the criteria's text. */
    @Override
    public Object find(byte[] args, int shortcutId) throws RemoteException {
        s.count("find");
        Object[] a = args(args);
        SearchCriteria c = (SearchCriteria) a[1];
        String text = c == null || c.getText() == null ? "" : c.getText().toLowerCase();
        List<ResultItem> found = new ArrayList<ResultItem>();
        for (Map.Entry<Integer, String[]> d : documents(a[0]).entrySet()) {
            if (d.getValue()[1].toLowerCase().contains(text)) {
                found.add(new ResultItem(d.getKey(), d.getValue()[0], d.getValue()[1]));
            }
        }
        return found.toArray(new ResultItem[0]);
    }

    @Override
    public Object performAttachedFinder(Object binderName, LinkedFieldKeyInfo info, SearchCriteria criteria) throws RemoteException {
        return find(Util.save(binderName, criteria), 0);
    }

    @Override
    public LinkedFieldFindInfo getFindInfo(Object binderName, LinkedFieldKeyInfo info) {
        return new LinkedFieldFindInfo();
    }

    @Override
    public Object getLinkedFieldContent(Object binderName, LinkedFieldKeyInfo info, DataSet key) {
        return key;
    }

    @Override
    public byte[] loadDetailInfo(byte[] args) throws RemoteException {
        Object[] a = args(args);
        BinderShortcut b = shortcut((Integer) a[0]);
        return Util.save(new DetailInfo(String.valueOf(a[1]), b == null ? null : b.getPath(), String.valueOf(a[2])));
    }

    @Override
    public byte[] refreshItem(byte[] args) throws RemoteException {
        Object[] a = args(args);
        Object[] found = (Object[]) find(Util.save(a[1], a[2]), (Integer) a[0]);
        return Util.save(found.length == 0 ? null : found[0]);
    }

    /** Every document has version 1 only. */
    @Override
    public byte[] loadVersion(byte[] args) throws RemoteException {
        Object[] a = args(args);
        return Util.save((Integer) a[1] == 1 ? a[3] : null);
    }

    @Override
    public boolean[] loadVersionAvailabilities(byte[] args) throws RemoteException {
        int[] versions = (int[]) args(args)[3];
        boolean[] r = new boolean[versions.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = versions[i] == 1;
        }
        return r;
    }

    @Override
    public Object loadReferenceTableEditor(Object binderName) {
        return s.prop("reference." + binderName) == null ? null : binderName;
    }

    @Override
    public ReferenceObject[] getAvailableReferenceTables() {
        s.count("getAvailableReferenceTables");
        return s.referenceTables();
    }

    @Override
    public Object[] loadReferenceInfo(Object binderName, int shortcutId, Integer[] keysVersion) {
        return new Object[]{s.prop("reference." + binderName) == null ? null : 1};
    }

    @Override
    public Object[] loadReferenceObject(Object binderName, int shortcutId, Integer[] keysVersion, Object[] hashes) {
        return new Object[]{s.prop("reference." + binderName) == null ? null : s.referenceTable(String.valueOf(binderName))};
    }

    @Override
    public byte[] loadTableInfo(byte[] args) throws RemoteException {
        return Util.save((Object) s.list("reference." + Util.loadRetVal(args)).size());
    }

    @Override
    public byte[] loadTableContent(byte[] args) throws RemoteException {
        return Util.save(s.referenceTable(String.valueOf(Util.loadRetVal(args))));
    }

    // ---- events and transactions ----
    @Override
    public void documentClosed(Object binderName, Integer instanceId, Integer ied) {
        s.count("documentClosed");
    }

    @Override
    public byte[] applyEvent(byte[] args, int shortcutId) throws RemoteException {
        ServerEvent e = (ServerEvent) args(args)[1];
        return Util.save(new ServerEvent(e.getId(), args(args)[0]));
    }

    @Override
    public KernelEvent applyClientEvent(String bindId, KernelEvent event) {
        return event;
    }

    @Override
    public KernelEvent applyClientEvent(Transaction transaction, KernelEvent event) throws RemoteException {
        open(transaction);
        return event;
    }

    @Override
    public byte[] getIED(byte[] args, boolean listen) throws RemoteException {
        DataSet[] keys = (DataSet[]) args(args)[1];
        Number[] ieds = new Number[keys == null ? 0 : keys.length];
        for (int i = 0; i < ieds.length; i++) {
            ieds[i] = i + 1;
        }
        return Util.save((Object) ieds);
    }

    @Override
    public void startListenTo(String binderName, int ied) {
    }

    @Override
    public void stopListenTo(String binderName, int ied) {
    }

    private List<ServerEvent> open(Transaction t) throws RemoteException {
        List<ServerEvent> events = t == null ? null : transactions.get(t.getId());
        if (events == null) {
            throw new RemoteException("No such transaction: " + (t == null ? null : t.getId()));
        }
        return events;
    }

    /**
     * args = (shortcutId, binderName, kind, DataSet). The kind names an operation of the binder the
     * user has the right to, else no transaction. With a DataSet the transaction is started at
     * once and the started DataSet comes along.
     */
    @Override
    public byte[] beginTransaction(byte[] args) throws RemoteException {
        s.count("beginTransaction");
        Object[] a = args(args);
        AbstractOperation op = null;
        for (Operation o : flat(a[1])) {
            if (o.getName().equals(a[2]) && hasRight(a[1], o.getID())) {
                op = o;
            }
        }
        if (op == null) {
            return Util.save((Object) new Object[0]);
        }
        Transaction t = new Transaction(s.transactionIds.incrementAndGet(), op);
        transactions.put(t.getId(), new ArrayList<ServerEvent>());
        transactionBinders.put(t.getId(), String.valueOf(a[1]));
        return Util.save((Object) (a[3] == null ? new Object[]{t} : new Object[]{t, a[3]}));
    }

    @Override
    public byte[] startTransaction(byte[] args) throws RemoteException {
        s.count("startTransaction");
        Object[] a = args(args);
        open((Transaction) a[0]);
        return Util.save(a[1]);
    }

    @Override
    public boolean[] checkAccessRightGCF(Transaction transaction, int[] operationsKind) throws RemoteException {
        open(transaction);
        return checkAccessRight(transactionBinders.get(transaction.getId()), 0, operationsKind);
    }

    /** Keeps the event; answers with its id and the number of events so far. */
    @Override
    public byte[] applyMiddleEvent(byte[] args) throws RemoteException {
        s.count("applyMiddleEvent");
        Object[] a = args(args);
        List<ServerEvent> events = open((Transaction) a[0]);
        ServerEvent e = (ServerEvent) a[1];
        events.add(e);
        return Util.save(new ServerEvent(e.getId(), events.size()));
    }

    @Override
    public byte[] loadResultItem(byte[] args) throws RemoteException {
        Transaction t = (Transaction) Util.loadRetVal(args);
        open(t);
        return Util.save(new ResultItem(t.getId(), transactionBinders.get(t.getId()), t.getOperation().getName()));
    }

    /** Ends the transaction; the answer carries the events it applied. */
    private byte[] end(Transaction t, int id) throws RemoteException {
        List<ServerEvent> events = open(t);
        transactions.remove(t.getId());
        transactionBinders.remove(t.getId());
        return Util.save(new ServerEvent(id, events.toArray(new ServerEvent[0])));
    }

    @Override
    public byte[] commitTransaction(byte[] args) throws RemoteException {
        s.count("commitTransaction");
        return end((Transaction) args(args)[0], 1);
    }

    @Override
    public byte[] rollbackTransaction(byte[] args) throws RemoteException {
        s.count("rollbackTransaction");
        return end((Transaction) args(args)[0], 2);
    }

    @Override
    public void cancelTransaction(byte[] args) throws RemoteException {
        Transaction t = (Transaction) Util.loadRetVal(args);
        transactions.remove(t.getId());
        transactionBinders.remove(t.getId());
    }

    @Override
    public boolean checkTransaction(byte[] args) throws RemoteException {
        return transactions.containsKey(((Transaction) Util.loadRetVal(args)).getId());
    }

    @Override
    public void zapZombieTransactions() {
        transactions.clear();
        transactionBinders.clear();
    }

    // ---- mail ----
    private MailFolderItemSet folders() {
        List<MailFolderItem> l = new ArrayList<MailFolderItem>();
        synchronized (s.mail) {
            for (Map.Entry<Integer, String> f : s.mail.folders(user).entrySet()) {
                l.add(new MailFolderItem(f.getKey(), f.getValue()));
            }
        }
        return new MailFolderItemSet(l.toArray(new MailFolderItem[0]));
    }

    private MailItem[] list(int folderId, boolean unreadOnly) {
        List<MailItem> l = new ArrayList<MailItem>();
        synchronized (s.mail) {
            for (MailItem m : s.mail.messages.values()) {
                if (user.equals(s.mail.owners.get(m.getId())) && m.getFolderId() == folderId && (!unreadOnly || m.isUnread())) {
                    l.add(m);
                }
            }
        }
        return l.toArray(new MailItem[0]);
    }

    /** Puts a copy of m into a folder of owner under a new id. */
    private MailItem store(String owner, int folderId, MailItem m, boolean unread) {
        synchronized (s.mail) {
            MailItem c = new MailItem(s.mail.ids.getAndIncrement(), folderId, m.getFrom(), m.getTo(), m.getSubject(), m.getText(), unread);
            s.mail.messages.put(c.getId(), c);
            s.mail.owners.put(c.getId(), owner);
            return c;
        }
    }

    private MailItem own(int id) {
        MailItem m = s.mail.messages.get(id);
        return m != null && user.equals(s.mail.owners.get(id)) ? m : null;
    }

    private MailItem move(MailItem m, int folderId, boolean unread) {
        MailItem c = new MailItem(m.getId(), folderId, m.getFrom(), m.getTo(), m.getSubject(), m.getText(), unread);
        s.mail.messages.put(c.getId(), c);
        return c;
    }

    @Override
    public byte[] getMailFolders1() throws RemoteException {
        return Util.save(folders());
    }

    @Override
    public byte[] checkMailBox1() throws RemoteException {
        s.count("checkMailBox1");
        return Util.save((Object) list(1, true));
    }

    @Override
    public void checkExternalMailBox(String name, Object fds) {
    }

    @Override
    public byte[] checkSentFolder1() throws RemoteException {
        return Util.save((Object) list(2, false));
    }

    @Override
    public byte[] emptyTrash1() throws RemoteException {
        synchronized (s.mail) {
            for (MailItem m : list(3, false)) {
                s.mail.messages.remove(m.getId());
                s.mail.owners.remove(m.getId());
            }
        }
        return Util.save(folders());
    }

    @Override
    public MailFolderItem addFolder(MailFolderItem folder) {
        synchronized (s.mail) {
            Map<Integer, String> f = s.mail.folders(user);
            int id = ((java.util.TreeMap<Integer, String>) f).lastKey() + 1;
            f.put(id, folder.getName());
            return new MailFolderItem(id, folder.getName());
        }
    }

    @Override
    public boolean updateFolder(MailFolderItem folder) {
        synchronized (s.mail) {
            Map<Integer, String> f = s.mail.folders(user);
            return f.containsKey(folder.getId()) && f.put(folder.getId(), folder.getName()) != null;
        }
    }

    @Override
    public MailFolderItemSet copyFolder(MailFolderItem source, MailFolderItem destination) {
        MailFolderItem c = addFolder(new MailFolderItem(0, source.getName()));
        for (MailItem m : list(source.getId(), false)) {
            store(user, c.getId(), m, m.isUnread());
        }
        return folders();
    }

    @Override
    public MailFolderItemSet moveFolder(MailFolderItem source, MailFolderItem destination) {
        return folders();
    }

    /** Moves the folder's messages to the trash and drops the folder (not the three fixed ones). */
    @Override
    public MailFolderItemSet deleteFolder(MailFolderItem folder) {
        synchronized (s.mail) {
            if (folder.getId() > 3 && s.mail.folders(user).remove(folder.getId()) != null) {
                for (MailItem m : list(folder.getId(), false)) {
                    move(m, 3, m.isUnread());
                }
            }
        }
        return folders();
    }

    @Override
    public MailFolderItemSet undeleteFolder(MailFolderItem folder) {
        synchronized (s.mail) {
            s.mail.folders(user).putIfAbsent(folder.getId(), folder.getName());
        }
        return folders();
    }

    /** Delivers to each known recipient's Inbox and keeps a copy in Sent; returns that copy's id. */
    @Override
    public int sendMail(byte[] args) throws RemoteException {
        s.count("sendMail");
        InnerMail mail = (InnerMail) Util.loadRetVal(args);
        MailItem m = new MailItem(0, 0, user, mail.getTo(), mail.getSubject(), mail.getText(), true);
        for (String to : mail.getTo()) {
            if (!s.passwords.containsKey(to)) {
                throw new RemoteException("Unknown recipient: " + to);
            }
        }
        for (String to : mail.getTo()) {
            store(to, 1, m, true);
        }
        return store(user, 2, m, false).getId();
    }

    @Override
    public byte[] getMailList1(int folderId) throws RemoteException {
        return Util.save((Object) list(folderId, false));
    }

    @Override
    public byte[] getMail1(int[] ids) throws RemoteException {
        List<InnerMail> l = new ArrayList<InnerMail>();
        synchronized (s.mail) {
            for (int id : ids) {
                MailItem m = own(id);
                if (m != null) {
                    l.add(new InnerMail(m.getTo(), m.getSubject(), m.getText()));
                }
            }
        }
        return Util.save((Object) l.toArray(new InnerMail[0]));
    }

    /** Moves messages to the trash; those already there are dropped (folder -1). */
    @Override
    public MailDeleteItem[] deleteMail(int[] ids) {
        List<MailDeleteItem> l = new ArrayList<MailDeleteItem>();
        synchronized (s.mail) {
            for (int id : ids) {
                MailItem m = own(id);
                if (m == null) {
                    continue;
                }
                if (m.getFolderId() == 3) {
                    s.mail.messages.remove(id);
                    s.mail.owners.remove(id);
                    l.add(new MailDeleteItem(id, -1));
                } else {
                    move(m, 3, m.isUnread());
                    l.add(new MailDeleteItem(id, 3));
                }
            }
        }
        return l.toArray(new MailDeleteItem[0]);
    }

    @Override
    public MailItem[] undeleteMail(int[] ids) {
        return moveMailTo(ids, new int[]{1});
    }

    /** to[i] is the folder of ids[i], or to[0] for all. */
    @Override
    public MailItem[] moveMailTo(int[] ids, int[] to) {
        List<MailItem> l = new ArrayList<MailItem>();
        synchronized (s.mail) {
            for (int i = 0; i < ids.length; i++) {
                MailItem m = own(ids[i]);
                if (m != null) {
                    l.add(move(m, to.length == ids.length ? to[i] : to[0], m.isUnread()));
                }
            }
        }
        return l.toArray(new MailItem[0]);
    }

    @Override
    public MailItem[] copyMailTo(int[] ids, int[] to) {
        List<MailItem> l = new ArrayList<MailItem>();
        synchronized (s.mail) {
            for (int i = 0; i < ids.length; i++) {
                MailItem m = own(ids[i]);
                if (m != null) {
                    l.add(store(user, to.length == ids.length ? to[i] : to[0], m, m.isUnread()));
                }
            }
        }
        return l.toArray(new MailItem[0]);
    }

    @Override
    public MailItem saveAsMail(InnerMail mail, int folderId) {
        return store(user, folderId, new MailItem(0, folderId, user, mail.getTo(), mail.getSubject(), mail.getText(), false), false);
    }

    @Override
    public Boolean updateMail(InnerMail mail, int folderId, int messageId) {
        synchronized (s.mail) {
            MailItem m = own(messageId);
            if (m == null) {
                return Boolean.FALSE;
            }
            s.mail.messages.put(messageId, new MailItem(messageId, folderId, m.getFrom(), mail.getTo(), mail.getSubject(), mail.getText(), m.isUnread()));
            return Boolean.TRUE;
        }
    }

    @Override
    public void setUnreadFlag(int id, boolean state) {
        synchronized (s.mail) {
            MailItem m = own(id);
            if (m != null) {
                move(m, m.getFolderId(), state);
            }
        }
    }

    // ---- server info, certificates, JNDI ----
    @Override
    public String[] supportedLng() {
        s.count("supportedLng");
        return s.list("languages").toArray(new String[0]);
    }

    /** No licence is granted. */
    @Override
    public Map<String, Object> getLicenseInfo() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("licensed", Boolean.FALSE);
        return m;
    }

    @Override
    public Map<String, String> getModuleVersions() {
        return new HashMap<String, String>(s.entries("version."));
    }

    @Override
    public CertPaths getCertPaths() throws RemoteException {
        s.count("getCertPaths");
        CertPaths paths = new CertPaths();
        List<java.security.cert.X509Certificate> chain = s.certificates("cert.user." + user);
        if (!chain.isEmpty()) {
            paths.add(chain.toArray(new java.security.cert.X509Certificate[0]));
        }
        return paths;
    }

    /** Verifies the signature with the first certificate of its chain. */
    @Override
    public SignatureInfo getSignatureInfo(SignatureRecord sign) throws RemoteException {
        String signer = sign.getChain()[0].getSubjectX500Principal().getName();
        try {
            Signature v = Signature.getInstance(sign.getAlgorithm());
            v.initVerify(sign.getChain()[0]);
            v.update(sign.getData());
            return new SignatureInfo(signer, v.verify(sign.getSignature()));
        } catch (Exception e) {
            return new SignatureInfo(signer, false);
        }
    }

    /** jndi.NAME=value; an unknown name fails with NameNotFoundException as the cause. */
    @Override
    public Object getJNDIResponse(String name) throws RemoteException {
        s.count("getJNDIResponse");
        String v = s.prop("jndi." + name);
        if (v == null) {
            throw new RemoteException("JNDI", new NameNotFoundException(name));
        }
        return v;
    }

    @Override
    public void check(int value) {
        s.count("check");
    }

    /** Everything the request names, computed as the single calls would. */
    @Override
    public SingleRemoteResponse singleClientInit(SingleRemoteRequest request) throws RemoteException {
        s.count("singleClientInit");
        byte[][] bundles = new byte[request.getResourcesToLoad().length][];
        for (int i = 0; request.getLocale() != null && i < bundles.length; i++) {
            bundles[i] = s.bundle(request.getResourcesToLoad()[i], request.getLocale());
        }
        return new SingleRemoteResponse(bundles,
                request.isFormatDictionary() ? s.formats() : null,
                request.isFormatDictionary() ? getDocLibraryTree1(null) : null,
                request.isLoadDesktop() ? (DesktopRecord) s.desktops.get(user) : null,
                request.isAvailableReferenceTables() ? s.referenceTables() : null,
                request.isSupportedLng() ? s.list("languages").toArray(new String[0]) : null,
                request.isLicenseInfo() ? getLicenseInfo() : null);
    }
}
