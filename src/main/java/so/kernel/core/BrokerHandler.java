/*
 * Declares the server calls the client can make over Java RMI; as a Remote interface, every method
 * declares RemoteException, so any call can fail in transport and callers must handle it.
 * Non-remote object arguments and results cross by value and must be serializable, as
 * BinderShortcut is. Many calls pass and return raw byte arrays whose layout is left to both ends;
 * the rest use typed objects.
 */
package so.kernel.core;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.mail.MailDeleteItem;
import so.kernel.core.mail.MailFolderItem;
import so.kernel.core.mail.MailFolderItemSet;
import so.kernel.core.mail.MailItem;
import so.kernel.core.notary.CertPaths;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.search.SearchCriteria;

public interface BrokerHandler extends Remote {

    DesktopInfo getDesktopInfo() throws RemoteException;

    Integer getId() throws RemoteException;

    byte[] getUserBiometricsInfo(int finger) throws RemoteException;

    /**
     * Takes the binder name as Object, the type BinderShortcut.getBinderName returns, with a
     * shortcut id and an array of operation kinds, and answers with a boolean array.
     */
    boolean[] checkAccessRight(Object binderName, int shortcutId, int[] operationsKind) throws RemoteException;

    boolean logoff() throws RemoteException;

    /**
     * Returns nothing, so a failed store can surface only as RemoteException; ConnectionToServer's
     * method of the same name returns a boolean instead.
     */
    void saveAppPreferences(int versionId, String name, byte[] bytes) throws RemoteException;

    /**
     * Keyed by version id and name like saveAppPreferences, with an extra hash argument.
     */
    byte[] loadAppPreferences(int versionId, String name, byte[] hash) throws RemoteException;

    void saveDesktop(DesktopRecord record) throws RemoteException;

    /**
     * Takes a version id and hash like loadAppPreferences but returns a typed DesktopRecord rather
     * than bytes.
     */
    DesktopRecord loadDesktop(int versionId, byte[] hash) throws RemoteException;

    ReferenceObject[] getAvailableReferenceTables() throws RemoteException;

    void documentClosed(Object binderName, Integer instanceId, Integer ied) throws RemoteException;

    byte[] applyEvent(byte[] args, int shortcutId) throws RemoteException;

    /**
     * Two overloads: this one names the target by a bind id string, the next by a Transaction
     * object.
     */
    KernelEvent applyClientEvent(String bindId, KernelEvent event) throws RemoteException;

    KernelEvent applyClientEvent(Transaction transaction, KernelEvent event) throws RemoteException;

    BinderShortcut getBinderShortcut(int shortcutId) throws RemoteException;

    byte[] getValidOperations1(Object binderName) throws RemoteException;

    /**
     * The listen flag is the only typed argument; startListenTo and stopListenTo take a binder
     * name and ied separately.
     */
    byte[] getIED(byte[] args, boolean listen) throws RemoteException;

    void startListenTo(String binderName, int ied) throws RemoteException;

    void stopListenTo(String binderName, int ied) throws RemoteException;

    /**
     * Transaction calls take and return byte arrays, except cancelTransaction, which returns
     * nothing, and checkTransaction, which returns a boolean.
     */
    byte[] beginTransaction(byte[] args) throws RemoteException;

    byte[] startTransaction(byte[] args) throws RemoteException;

    /**
     * Like checkAccessRight it answers a boolean array for an array of operation kinds, but takes
     * a Transaction instead of binder name and shortcut id.
     */
    boolean[] checkAccessRightGCF(Transaction transaction, int[] operationsKind) throws RemoteException;

    byte[] applyMiddleEvent(byte[] args) throws RemoteException;

    byte[] loadResultItem(byte[] args) throws RemoteException;

    byte[] commitTransaction(byte[] args) throws RemoteException;

    byte[] rollbackTransaction(byte[] args) throws RemoteException;

    void cancelTransaction(byte[] args) throws RemoteException;

    boolean checkTransaction(byte[] args) throws RemoteException;

    void zapZombieTransactions() throws RemoteException;

    Object find(byte[] args, int shortcutId) throws RemoteException;

    LinkedFieldFindInfo getFindInfo(Object binderName, LinkedFieldKeyInfo info) throws RemoteException;

    String[] getAccessedStatuses(Object binderName, LinkedFieldKeyInfo info) throws RemoteException;

    Object performAttachedFinder(Object binderName, LinkedFieldKeyInfo info, SearchCriteria criteria) throws RemoteException;

    Object getLinkedFieldContent(Object binderName, LinkedFieldKeyInfo info, DataSet key) throws RemoteException;

    /**
     * Each BinderShortcut carries a shortcut id, the binder it opens and its slash-separated
     * library path.
     */
    BinderShortcut[] getDocLibraryTree() throws RemoteException;

    byte[] getDocLibraryTree1(byte[] hash) throws RemoteException;

    Object loadReferenceTableEditor(Object binderName) throws RemoteException;

    byte[] loadDetailInfo(byte[] args) throws RemoteException;

    byte[] loadVersion(byte[] args) throws RemoteException;

    boolean[] loadVersionAvailabilities(byte[] args) throws RemoteException;

    byte[] refreshItem(byte[] args) throws RemoteException;

    byte[] getAccessedOperations(byte[] args) throws RemoteException;

    byte[] getMailFolders1() throws RemoteException;

    byte[] checkMailBox1() throws RemoteException;

    void checkExternalMailBox(String name, Object fds) throws RemoteException;

    byte[] checkSentFolder1() throws RemoteException;

    byte[] emptyTrash1() throws RemoteException;

    MailFolderItem addFolder(MailFolderItem folder) throws RemoteException;

    boolean updateFolder(MailFolderItem folder) throws RemoteException;

    MailFolderItemSet copyFolder(MailFolderItem source, MailFolderItem destination) throws RemoteException;

    MailFolderItemSet moveFolder(MailFolderItem source, MailFolderItem destination) throws RemoteException;

    MailFolderItemSet deleteFolder(MailFolderItem folder) throws RemoteException;

    MailFolderItemSet undeleteFolder(MailFolderItem folder) throws RemoteException;

    int sendMail(byte[] args) throws RemoteException;

    byte[] getMailList1(int folderId) throws RemoteException;

    byte[] getMail1(int[] ids) throws RemoteException;

    /**
     * The bulk mail calls address mails by int id arrays and return arrays of MailDeleteItem or
     * MailItem.
     */
    MailDeleteItem[] deleteMail(int[] ids) throws RemoteException;

    MailItem[] undeleteMail(int[] ids) throws RemoteException;

    MailItem[] moveMailTo(int[] ids, int[] to) throws RemoteException;

    MailItem[] copyMailTo(int[] ids, int[] to) throws RemoteException;

    MailItem saveAsMail(InnerMail mail, int folderId) throws RemoteException;

    Boolean updateMail(InnerMail mail, int folderId, int messageId) throws RemoteException;

    void setUnreadFlag(int id, boolean state) throws RemoteException;

    String[] supportedLng() throws RemoteException;

    Map<String,Object> getLicenseInfo() throws RemoteException;

    Map<String,String> getModuleVersions() throws RemoteException;

    CertPaths getCertPaths() throws RemoteException;

    SignatureInfo getSignatureInfo(SignatureRecord sign) throws RemoteException;

    String[] getStatuses(Object binderName) throws RemoteException;

    /**
     * The BinderShortcut array reaches the server as a copy, since BinderShortcut is Serializable
     * and not Remote.
     */
    Object[] remoteProcessOperation(BinderShortcut[] shortcuts, Operation op) throws RemoteException;

    Object[] loadReferenceInfo(Object binderName, int shortcutId, Integer[] keysVersion) throws RemoteException;

    /**
     * Extends loadReferenceInfo's arguments with an Object array of hashes beside the version
     * keys.
     */
    Object[] loadReferenceObject(Object binderName, int shortcutId, Integer[] keysVersion, Object[] hashes) throws RemoteException;

    byte[] loadTableInfo(byte[] args) throws RemoteException;

    byte[] loadTableContent(byte[] args) throws RemoteException;

    Object getJNDIResponse(String name) throws RemoteException;

    void check(int value) throws RemoteException;

    SingleRemoteResponse singleClientInit(SingleRemoteRequest request) throws RemoteException;
}
