package cn.org.bjca.signet.helper.params;

/**
 * RSA certificate request to finish: TBS request, algorithm, server partial signature and public key.
 */
public class RSAP10ParamBean {
    /**
     * Getters only: filled from the per-policy JSON in ActiveUserResponse.userActiveResult.
     */
    private String rsaTBSCertReq;
    private String rsaSignAlg;
    private String rsaServerSign;
    private String rsaPubKey;

    public String getRsaTBSCertReq() {
        return rsaTBSCertReq;
    }

    public String getRsaSignAlg() {
        return rsaSignAlg;
    }

    public String getRsaServerSign() {
        return rsaServerSign;
    }

    public String getRsaPubKey() {
        return rsaPubKey;
    }
}
