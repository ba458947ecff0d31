/*
 * Adds an access token, a user name and a sign image to the common error fields.
 * ParamAutoLoginResponse inherits all three.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/userlogin.
 */
public class UserAutoLoginResponse extends MSSPResponseBase {
    private String accessToken;
    private String userName;
    /**
     * Has a getter but no setter.
     */
    private String signImage;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSignImage() {
        return signImage;
    }
}
