/*
 * Response type that adds one app-policy string to the common MSSPResponseBase fields.
 */
package cn.org.bjca.signet.helper.protocol;

public class ReqAppPolicyResponse extends MSSPResponseBase {
    private String appPolicy;

    public ReqAppPolicyResponse() {
    }

    public String getAppPolicy() {
        return this.appPolicy;
    }

    public void setAppPolicy(String appPolicy) {
        this.appPolicy = appPolicy;
    }
}
