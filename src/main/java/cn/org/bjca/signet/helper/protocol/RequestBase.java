/*
 * Holds the version, app id and access token that every request subclass inherits.
 * MSSPRequestAuthBase can also take the token through its constructor.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Common fields of every request to the signing service.
 */
public class RequestBase {
    private String version;
    private String appId;
    /**
     * Stays null until setAccessToken runs.
     */
    private String accessToken;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
