package cn.org.bjca.signet.helper.protocol;

/**
 * Request made on behalf of a signed-in user, carrying its access token.
 */
public class MSSPRequestAuthBase extends RequestBase {

    /**
     * Leaves accessToken null until setAccessToken is called.
     */
    public MSSPRequestAuthBase() {
    }

    public MSSPRequestAuthBase(String accessToken) {
        setAccessToken(accessToken);
    }
}
