package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/regwithuseraccount, handed on whole to the registration page.
 */
public class RegWithUserAccountResponse extends MSSPResponseBase {
    private String msspID;
    private String accessToken;
    private String name;
    private String appPolicy;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppPolicy() {
        return appPolicy;
    }

    public void setAppPolicy(String appPolicy) {
        this.appPolicy = appPolicy;
    }
}
