package so.kernel.core;

import java.io.Serializable;

/**
 * What the server tells about the logged-in user's desktop: the user's name and photo.
 */
public class DesktopInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String userName;
    private final byte[] photo;

    public DesktopInfo(String userName, byte[] photo) {
        this.userName = userName;
        this.photo = photo;
    }

    public String getUserName() {
        return userName;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
