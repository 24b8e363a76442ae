/*
 * Saves the user's desktop layout, meaning open binder windows plus desktop and environment state,
 * as a gzip-compressed DesktopRecord, both to the local cache and, depending on the
 * DesktopSaveRemote setting, to the server. A one-second Swing timer started by startManager
 * triggers background saves through saveDesktopAsyn once the next save time has passed and the
 * user has been active since the last save. Callers can also save on the calling thread with
 * saveDesktopNow or saveDesktopLocallyNow. The static fields lastSaveTime, nextSaveTime and the
 * vbSem flag are shared by all entry points. The flag lets only one save run at a time, and every
 * path that raises it must drop it when finished.
 */
package so.kernel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import so.i18n.IntlObj;
import so.kernel.Util;
import so.kernel.client.appprefs.AppsPreferences;
import so.kernel.client.cache.LocalCache;
import so.kernel.core.AbstractOperation;
import so.kernel.core.Binder;
import so.kernel.core.BinderSpaceEnvironment;
import so.kernel.core.DesktopRecord;
import so.kernel.core.Transaction;
import so.kernel.core.cache.LocalCacheItem;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.core.persistence.NonPersistent;
import so.swing.KOptionPane;
import so.util.DebugOutput;
import so.util.ThreadPool;
import so.util.WeakCollection;

class DesktopSaveManager {

    /**
     * Property name for a save directory; it is not read anywhere in this class, where local saves
     * always go to the cache folder.
     */
    public static final String SAVE_DIR_PROPERTY_NAME = "so.core.client.DesktopSaveDirectory";
    private static javax.swing.Timer saveTimer = null;
    /**
     * Base version handed to DesktopRecord.nextVersion when a record is built; it is changed only
     * through setDesktopVersion.
     */
    private static int desktopVersion = 1;
    /**
     * Both periods are in milliseconds once startManager has run.
     */
    private static int minimumPeriod;
    private static int maximumPeriod;
    private static long lastSaveTime;
    private static long nextSaveTime;
    /**
     * Raw DesktopSaveRemote setting, trimmed; "Always", "Logoff" and "Never" are matched ignoring
     * case, and any other value behaves like "Always".
     */
    private static String remoteSave;

    /**
     * Must be called at most once before stopManager, because a second call while a timer exists
     * fails the assertion.
     */
    static void startManager() {
        Util._assert(saveTimer == null, "More then one save timer!");
        remoteSave = DesktopMain.getString("DesktopSaveRemote");
        if (remoteSave != null) {
            remoteSave = remoteSave.trim();
        }
        // The properties are given in minutes, so the defaults of 1 and 5 become 60000 and 300000
        // ms.
        minimumPeriod = DesktopMain.getPropertyInt("DesktopAutoSaveMin", 1) * 60 * 1000; // 1 minute
        maximumPeriod = DesktopMain.getPropertyInt("DesktopAutoSaveMax", 5) * 60 * 1000; // 5 minutes

        // A negative value for either property disables automatic saving entirely, and no timer is
        // created.
        if (minimumPeriod >= 0 && maximumPeriod >= 0) {
            // Zero means "use the short interval" rather than "no wait": 25 s for the minimum and
            // 60 s for the maximum.
            if (minimumPeriod == 0) {
                minimumPeriod = 25 * 1000; // 25 sec.
            }
            if (maximumPeriod == 0) {
                maximumPeriod = 60 * 1000; // 1 minute
            }
            lastSaveTime = System.currentTimeMillis();
            nextSaveTime = lastSaveTime + maximumPeriod;
            // The check runs every second, but a save fires only when it is due and the user was
            // active after the last save. Idle desktops are therefore not re-saved.
            saveTimer = new javax.swing.Timer(1000, new ActionListener() { // 1 second

                // Resets the schedule before the save starts, so the next save is at least
                // maximumPeriod away unless saveDesktopSoon pulls it closer.
                void reinit() {
                    lastSaveTime = System.currentTimeMillis();
                    nextSaveTime = lastSaveTime + maximumPeriod;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    long l = System.currentTimeMillis();
                    if (l > nextSaveTime
                            && ((lastSaveTime) < DesktopMain.getLastUserActivityMills())) {
                        reinit();
                        // The return value is ignored. If a save is already running, this tick is
                        // simply skipped, and because the schedule was already reset, no retry
                        // happens until the next due time.
                        DesktopSaveManager.saveDesktopAsyn();
                    }
                }
            });
            saveTimer.start();
        }
    }

    static void stopManager() {
        if (saveTimer != null) {
            saveTimer.stop();
            saveTimer = null;
        }
    }

    /**
     * True for null, empty or "Always" values, and for any value other than "Never" or "Logoff".
     * It is false only for those two.
     */
    private static boolean isRemoteSaveAlways() {
        return (remoteSave == null) || (remoteSave.length() == 0) || "Always".equalsIgnoreCase(remoteSave) || (!"Never".equalsIgnoreCase(remoteSave)
                && !isRemoteSaveLogoff());
    }

    private static boolean isRemoteSaveLogoff() {
        // Logoff mode means background saves stay local, and only saveDesktopNow sends the desktop
        // to the server.
        return (remoteSave != null) && "Logoff".equalsIgnoreCase(remoteSave);
    }

    /**
     * Non-blocking entry point: returns false immediately if another save holds the flag.
     * Otherwise it builds the record on the calling thread and hands the write to a pool thread,
     * which drops the flag when it is done.
     */
    public static boolean saveDesktopAsyn() {
        if (!tryToRiseSemaphor()) {
            return false;
        }

        Runnable saveTask = null;
        try {
            DesktopRecord dr = createDesktopRecord();
            saveTask = createSaveTask(dr, isRemoteSaveAlways());
        } catch (Throwable t) {
            Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, t);
            dropSemaphor();
            return false;
        }
        ThreadPool.startThread(Thread.NORM_PRIORITY, saveTask);
        return true;
    }

    /**
     * Waits for any running save, then saves on the calling thread. The remote copy is sent unless
     * DesktopSaveRemote is "Never".
     */
    public static void saveDesktopNow() {
        // Blocks until any running save finishes. The task's finally block then releases the flag
        // after saveTask.run returns.
        riseSemaphor();
        Runnable saveTask = null;
        try {
            DesktopRecord dr = createDesktopRecord();
            saveTask = createSaveTask(dr, isRemoteSaveLogoff() || isRemoteSaveAlways());
        } catch (Throwable t) {
            Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, t);
            dropSemaphor();
            return;
        }
        saveTask.run();
    }

    /**
     * @return Returns true if local save was successful.
     */
    public static boolean saveDesktopLocallyNow() {
        // Returns false without saving when there is no desktop instance or when DesktopMain
        // reports a sheet manager.
        if (DesktopMain.sharedInstance() == null || DesktopMain.isSetSheetManager()) {
            return false;
        }

        riseSemaphor();
        try {
            DesktopRecord dr = createDesktopRecord();
            return saveDesktopLocallyNow(dr);
        } finally {
            // The flag is released even if building or writing the record throws.
            dropSemaphor();
        }
    }

    /**
     * Writes into the cache folder under the per-user file name. A failed write is reported to the
     * user in an error dialog, as well as through the return value.
     */
    private static boolean saveDesktopLocallyNow(DesktopRecord dr) {
        String username = DesktopMain.getConnection().getUserName();
        //The default is the desktop/cache dir
        String saveDir = LocalCache.getCacheFileForWrite(".").getAbsolutePath();
        boolean saved = saveDesktopLocally(dr, saveDir, username);
        if (!saved) {
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Cannot save locally in: ") + saveDir, lng("Security permission problem"), KOptionPane.ERROR_MESSAGE);
        }
        return saved;
    }

    /** Moves the next save point closer, but not before the minimum period has passed.
     */
    public static void saveDesktopSoon() {
        long l = System.currentTimeMillis();
        if (l > nextSaveTime) { //a save is already due
            return;
        }
        if (l > lastSaveTime + minimumPeriod + 250) {
            nextSaveTime = l + 250;
        } else {
            nextSaveTime = lastSaveTime + minimumPeriod;
        }
    }

    /**
     * Runs on whichever thread executes the save task. It always writes the local copy first and
     * then sends the record to the server. Shutdown and temporary-outage errors are logged or
     * ignored rather than rethrown, so the caller's finally block still runs.
     */
    private static void saveDesktop(DesktopRecord record) {
        Util._assert(DesktopMain.sharedInstance() != null, "Desktop not ready to save");
        Util._assert(record != null, "Desktop not prepared to save");
        // A record without data is skipped silently, so neither the local nor the remote copy is
        // written.
        if (record.getData() == null) {
            return;
        }
        DebugOutput.print(">>> DesktopSaveManager.saveDesktop");
        try {
            ConnectionToServerImpl connection = (ConnectionToServerImpl) DesktopMain.getConnection();
            try {
                StatusLine.getInstance().pushMessage(DesktopMain.lng("Saving the desktop..."));
                saveDesktopLocallyNow(record);
                connection.saveDesktop(record);
            } finally {
                StatusLine.getInstance().popMessage();
            }
        } catch (ShutdownException e) {
            DebugOutput.warning("The SOClass Server is shutting down. Cannot perform Save desktop operation.");
        } catch (java.rmi.RemoteException e) {
            if (e.getCause() instanceof ShutdownException) {
                DebugOutput.warning("The SOClass Server is shutting down. Cannot perform Save desktop operation.");
            }
        } catch (ServerTemporaryOutException e) {
        }
    }

    /**
     *
     * @param username the user name
     * @return the file name that belong the user name to save the desktop
     */
    static String getDesktopSaveFilename(String username) {
        // Combines the encoded user name with the ApplicationName setting, so different users and
        // applications do not share a file.
        return "Desktop" + rotString(username) + "." + DesktopMain.getString("ApplicationName");
    }

    /**
     * Upper-cases the name with a fixed locale, then mirrors each letter A..Z onto Z..A, so "ab"
     * becomes "ZY". Digits, '-' and space are kept as they are. Every other character becomes its
     * hex code between underscores, so '.' becomes "_2e_" and the result contains only
     * filename-safe characters.
     */
    private static String rotString(String src) {
        StringBuilder res = new StringBuilder();
        src = src.toUpperCase(Locale.UK);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ((c >= 'A') && (c <= 'Z')) {
                c = (char) ('Z' + 'A' - c);
                res.append(c);
            } else if (((c >= '0') && (c <= '9')) || (c == '-') || (c == ' ')) {
                res.append(c);
            } else {
                res.append('_');
                res.append(Integer.toHexString(c));
                res.append('_');
            }
        }
        return res.toString();
    }

    /**
     * Saves the desktop on a local machine
     *
     * @param dr the desktop record to save
     * @param folder the path of the folder
     * @param username the user name
     */
    private static boolean saveDesktopLocally(DesktopRecord dr, String folder, String username) {
        Util._assert(DesktopMain.sharedInstance() != null, "Desktop not ready to save");
        // Null or empty data returns false without touching the cache.
        if (dr == null || dr.getData() == null || dr.getData().length < 1) {
            return false;
        }
        DebugOutput.print("Cache: DesktopSaveManager.saveDesktopLocally in folder: " + folder);
        try {
            String filename = getDesktopSaveFilename(username);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Cached layout: an int version, an int byte count, then the compressed bytes, stored
            // together with the record's hash in one LocalCacheItem.
            dos.writeInt(dr.getVersion());
            dos.writeInt(dr.getData().length);
            dos.write(dr.getData());
            dos.close();
            byte[] data = baos.toByteArray();
            byte[] hash = dr.getHash();
            LocalCacheItem itm = new LocalCacheItem(data, hash);
            LocalCache.saveCacheItem(filename, itm);
            return true;
        } catch (IOException e) {
            Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, e);
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The document library and mail box are handled separately. They are skipped in the frame loop
     * and always written last, whatever their visibility.
     */
    private static java.util.List<VisualBinder> getSystemVisualBinders() {
        java.util.List<VisualBinder> system = new java.util.ArrayList<VisualBinder>();
        system.add(DesktopMain.sharedInstance().documentLibrary);
        system.add(DesktopMain.sharedInstance().mailBox);
        return system;
    }
    /**
     * Listeners are held weakly, so registering does not keep them alive. Entries can disappear,
     * which is why null elements are skipped when they are notified.
     */
    private final static WeakCollection<ChangeListener> changeListeners = new WeakCollection<ChangeListener>();

    public static void addChangeListenerWeak(ChangeListener listener) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    /**
     * Synchronized on the class so that concurrent callers cannot interleave two serializations.
     */
    static synchronized DesktopRecord createDesktopRecord() {
        Util._assert(DesktopMain.sharedInstance() != null, "Desktop not ready to save");
        // Listeners are notified before serializing, so they can push pending state into the
        // desktop first. One event object is shared by all of them and created only if at least
        // one listener is present.
        synchronized (changeListeners) {
            ChangeEvent evt = null;
            for (ChangeListener al : changeListeners) {
                if (al != null) {
                    if (evt == null) {
                        evt = new ChangeEvent(DesktopMain.sharedInstance());
                    }
                    al.stateChanged(evt);
                }
            }
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DesktopOutputStream sos = new DesktopOutputStream(baos);
            javax.swing.JInternalFrame[] frames = DesktopMain.getAllInternalFrame();
            DesktopMain.sharedInstance().saveDesktop(sos);
            BinderSpaceEnvironment.saveRootEnvironmentDesktop(sos);

            java.util.List<VisualBinder> system = getSystemVisualBinders();

            // Walks the frame array from last to first, so binders are written in reverse of the
            // order DesktopMain returns them.
            for (int i = frames.length - 1; i >= 0; i--) {
                if (frames[i] instanceof VisualBinder) {
                    VisualBinder visual = (VisualBinder) frames[i];
                    if (system.contains(visual)) {
                        continue;
                    }
                    Binder bind = visual.getBinder();
                    if (bind != null) {
                        Transaction tr = bind.getTransaction();
                        if (tr != null) {
                            AbstractOperation op = tr.getOperation();
                            // This assumes every transaction has an operation, because getName is
                            // called without a null check.
                            if (op.getName().equals("Design")) {
                                continue; // dont save design mode: unstable state
                            }
                        } else if (visual instanceof VisualDocument) {
                            continue; //this is a document link
                        }
                    }
                    if (!(visual instanceof NonPersistent)
                            && (visual.isDisplayable() || visual.isVisible() || visual.isIcon())) {
                        sos.writeBinder(visual);
                    }
                }
            }
            for (VisualBinder binder : system) {
                sos.writeBinder(binder);
            }
            sos.close();

            byte[] b = baos.toByteArray();

            // Zip it
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            BufferedOutputStream gZipOS = new BufferedOutputStream(new GZIPOutputStream(baos1));
            gZipOS.write(b, 0, b.length);
            gZipOS.close();
            byte[] b1 = baos1.toByteArray();
            //finished zip

            byte[] hash = so.kernel.core.cache.Util.hash(b1);
            Collection<AppsPreferences> appProviders = AppsPreferences.getUsedProviders();
            // Application preferences are saved as a side effect of every record creation,
            // including background saves.
            for (AppsPreferences appsPrefs : appProviders) {
                appsPrefs.save();
            }
            return new DesktopRecord(DesktopRecord.nextVersion(desktopVersion), b1, hash);
        } catch (IOException e) {
            Logger.getLogger(DesktopSaveManager.class.getName()).log(Level.SEVERE, null, e);
            return null;
        }
    }

    /**
     * The returned object is a Thread, but it is only used as a Runnable: it is either run
     * directly or handed to the thread pool. Its finally block is the release point for the flag
     * that the caller raised.
     */
    private static Runnable createSaveTask(final DesktopRecord record, final boolean saveRemote) {
        return new Thread() {

            @Override
            public void run() {
                try {
                    if (saveRemote) {
                        saveDesktop(record);
                    } else {
                        saveDesktopLocallyNow(record);
                    }
                } finally {
                    dropSemaphor();
                }
            }
        };
    }
    private final static Object VB_LOCK = new Object();
    /**
     * True means no save is in progress. It is guarded by VB_LOCK and changed only by the three
     * semaphore methods below.
     */
    private static boolean vbSem = true;

    /**
     * Test-and-set under the lock: it returns true and claims the flag only if it was free.
     */
    private static boolean tryToRiseSemaphor() {
        boolean b;
        synchronized (VB_LOCK) {
            b = vbSem;
            if (b) {
                vbSem = false;
            }
        }
        return b;
    }

    private static void riseSemaphor() {
        synchronized (VB_LOCK) {
            // An interrupt is swallowed and the loop keeps waiting, so this method returns only
            // once the flag has been claimed.
            while (!vbSem) {
                try {
                    VB_LOCK.wait();
                } catch (InterruptedException ex) {
                }
            }
            vbSem = false;
        }
    }

    private static void dropSemaphor() {
        synchronized (VB_LOCK) {
            vbSem = true;
            // notifyAll wakes every thread blocked in riseSemaphor. Each one rechecks the flag,
            // and only one of them claims it.
            VB_LOCK.notifyAll();
        }
    }

    static int getDesktopVersion() {
        return desktopVersion;
    }

    static void setDesktopVersion(int version) {
        desktopVersion = version;
    }

    /**
     * Looks up the message in the "Desktop" resource group of IntlObj.
     */
    public static String lng(String property) {
        return (IntlObj.createMessage("Desktop", property));
    }
}
