package cn.org.bjca.signet.helper.protocol;

import java.util.Map;

/**
 * Answer of m2/reqlocalcert: certificate per policy id.
 */
public class ReqOfflineCertResponse extends MSSPResponseBase {
    /**
     * Null when absent; look up each certificate by the policy id that was sent.
     */
    private Map<String, String> certs;

    public Map<String, String> getCerts() {
        return certs;
    }
}
