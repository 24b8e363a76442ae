package so.kernel.core;

import java.io.Serializable;

/**
 * One saved desktop: its version, the gzipped desktop stream and the hash of those bytes.
 */
public class DesktopRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int version;
    private final byte[] data;
    private final byte[] hash;

    public DesktopRecord(int version, byte[] data, byte[] hash) {
        this.version = version;
        this.data = data;
        this.hash = hash;
    }

    public byte[] getData() {
        return data;
    }

    public int getVersion() {
        return version;
    }

    public byte[] getHash() {
        return hash;
    }

    public static int nextVersion(int version) {
        return version + 1;
    }
}
