/*
 * Carries one field, the sign data group id, on top of the RequestBase fields, and is sent as JSON
 * keyed by that name.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/signinit.
 */
public class UserSignInitRequest extends RequestBase {
    private String signDataGroupId;

    public String getSignDataGroupId() {
        return signDataGroupId;
    }

    public void setSignDataGroupId(String signDataGroupId) {
        this.signDataGroupId = signDataGroupId;
    }
}
