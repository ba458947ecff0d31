/*
 * Response type that adds one app-configuration string to the common MSSPResponseBase fields.
 */
package cn.org.bjca.signet.helper.protocol;

public class GetIdCardTypeResponse extends MSSPResponseBase {
    private String appConfig;

    public GetIdCardTypeResponse() {
    }

    public String getAppConfig() {
        return this.appConfig;
    }

    public void setAppConfig(String appConfig) {
        this.appConfig = appConfig;
    }
}
