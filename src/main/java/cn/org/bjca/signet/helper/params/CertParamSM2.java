package cn.org.bjca.signet.helper.params;

/**
 * SM2 client key parameters sent with m2/useractive.
 */
public class CertParamSM2 {
    /**
     * Both fields are write-only here; this class has no getters.
     */
    private String sm2Parame;
    private String sm2PubKey;

    public void setSm2Parame(String sm2Parame) {
        this.sm2Parame = sm2Parame;
    }

    public void setSm2PubKey(String sm2PubKey) {
        this.sm2PubKey = sm2PubKey;
    }
}
