package so.kernel.core.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Serialized call arguments and replies (Java serialization), and the hash of cached bytes.
 */
public class Util {

    private Util() {
    }

    /** SHA-1 of the data; null for null. */
    public static byte[] hash(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One object: the object itself; several: an Object[] of them. */
    public static byte[] save(Object... args) throws RemoteException {
        Object value = args != null && args.length == 1 ? args[0] : args;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RemoteException("Cannot serialize", e);
        }
    }

    /** The object that save() wrote; null for null or empty data. */
    public static Object loadRetVal(byte[] data) throws RemoteException {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RemoteException("Cannot deserialize", e);
        } catch (ClassNotFoundException e) {
            throw new RemoteException("Cannot deserialize", e);
        }
    }
}
