package cn.org.bjca.signet.helper.protocol;

import java.util.Map;

/**
 * Request of m2/useractive: PIN for the server check and the client key parameters per policy id.
 */
public class ActiveUserRequest extends RequestBase {
    private String encPin4Back;
    /**
     * Keyed by CertPolicy id; each value is a string, so key parameters must be serialized first.
     */
    private Map<String, String> certParams;

    public void setEncPin4Back(String encPin4Back) {
        this.encPin4Back = encPin4Back;
    }

    public void setCertParams(Map<String, String> certParams) {
        this.certParams = certParams;
    }
}
