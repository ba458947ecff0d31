package cn.org.bjca.signet.helper.protocol;

import java.util.Map;

/**
 * Answer of m2/useractive: RSA/SM2P10ParamBean JSON per policy id.
 */
public class ActiveUserResponse extends MSSPResponseBase {
    /**
     * Keyed by policy id; each value is JSON text, not a parsed bean.
     */
    private Map<String, String> userActiveResult;

    public Map<String, String> getUserActiveResult() {
        return userActiveResult;
    }
}
