package so.kernel.client.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import so.kernel.core.cache.LocalCacheItem;

/**
 * Files cached on this machine, one directory per server (serial number) and user, under the
 * system property so.cache.dir or else ~/.so-cache. Before setId the directory is "common".
 */
public class LocalCache {

    private static final LocalCache INSTANCE = new LocalCache();
    private volatile File dir = new File(root(), "common");

    private LocalCache() {
    }

    public static LocalCache getInstance() {
        return INSTANCE;
    }

    private static File root() {
        String d = System.getProperty("so.cache.dir");
        return d != null ? new File(d) : new File(System.getProperty("user.home"), ".so-cache");
    }

    /** id = {userName (may be null), serverSerial (may be null)}. */
    public void setId(String[] id) {
        File d = new File(root(), id.length > 1 && id[1] != null ? safe(id[1]) : "common");
        dir = id[0] != null ? new File(d, safe(id[0])) : d;
    }

    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The file of name in the cache directory ("." = the directory), which is created. */
    public static File getCacheFileForWrite(String name) {
        File d = INSTANCE.dir;
        d.mkdirs();
        return ".".equals(name) ? d : new File(d, name);
    }

    /** Writes hash length, hash and data to the file. */
    public static void saveCacheItem(String fileName, LocalCacheItem item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] hash = item.getHash() == null ? new byte[0] : item.getHash();
        out.writeInt(hash.length);
        out.write(hash);
        out.write(item.getData());
        out.close();
        FileOutputStream file = new FileOutputStream(getCacheFileForWrite(fileName));
        try {
            file.write(bytes.toByteArray());
        } finally {
            file.close();
        }
    }

    /** The item saveCacheItem wrote, or null when there is no such file. */
    public static LocalCacheItem loadCacheItem(String fileName) throws IOException {
        File f = getCacheFileForWrite(fileName);
        if (!f.isFile()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            byte[] hash = new byte[in.readInt()];
            in.readFully(hash);
            byte[] data = new byte[(int) f.length() - 4 - hash.length];
            in.readFully(data);
            return new LocalCacheItem(data, hash.length == 0 ? null : hash);
        } finally {
            in.close();
        }
    }
}
