/*
 * Extends RequestBase with a sign job id and a map keyed by policy id. p10Map has only a setter,
 * while the job id has both accessors.
 */
package cn.org.bjca.signet.helper.protocol;

import java.util.Map;

/**
 * Request of m2/reqlocalcert: PKCS#10 per policy id.
 */
public class ReqOffliceCertRequest extends RequestBase {
    private String signDataJobID;
    private Map<String, String> p10Map;

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
    }

    public void setP10Map(Map<String, String> p10Map) {
        this.p10Map = p10Map;
    }
}
