/*
 * Adds an mssp id and an auth code to the common error fields. The auth code uses the same field
 * name as in the precheck and registration requests.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/selfreg.
 */
public class SelfRegResponse extends MSSPResponseBase {
    private String msspID;
    private String authCode;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
}
