package so.kernel.core;

import java.io.Serializable;

/**
 * The user of a login: login name and password as typed, the id the server gives and the photo.
 */
public class UserId implements Serializable {

    private static final long serialVersionUID = 1L;
    private String loginName;
    private String passwd;
    private Integer id;
    private byte[] userPhoto;

    public UserId(String loginName, String passwd) {
        this.loginName = loginName;
        this.passwd = passwd;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String name) {
        this.loginName = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(byte[] photo) {
        this.userPhoto = photo;
    }

    public String getPasswd() {
        return passwd;
    }

    /** After a password change, so that re-entry checks and a relogin use the new password. */
    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }
}
