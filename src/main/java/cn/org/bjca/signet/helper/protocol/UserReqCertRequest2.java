package cn.org.bjca.signet.helper.protocol;

import java.util.Map;

/**
 * Request of m2/reqcert: PKCS#10 per policy id.
 */
public class UserReqCertRequest2 extends RequestBase {
    /**
     * Sent as the JSON object "p10Map". There is no getter, because Gson reads the field directly.
     */
    private Map<String, String> p10Map;

    public void setP10Map(Map<String, String> p10Map) {
        this.p10Map = p10Map;
    }
}
