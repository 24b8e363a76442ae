package so.kernel.core.cache;

/**
 * Bytes kept in the local cache with their hash.
 */
public class LocalCacheItem {

    private final byte[] data;
    private final byte[] hash;

    public LocalCacheItem(byte[] data, byte[] hash) {
        this.data = data;
        this.hash = hash;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getHash() {
        return hash;
    }
}
