/*
 * Holds the three strings of an SM2 certificate request exchange: the request still to be signed,
 * the server public key used to encrypt the transaction key, and that key's signature. The fields
 * are plain get/set pairs with no checks.
 */
package cn.org.bjca.signet.helper.params;

public class SM2P10ParamBean {
    /*
     * 待签名的SM2证书请求
     */
    private String sm2TBSCertReq;
    /*
     * SM2交易密钥加密public key信息
     */
    private String sm2ServerPubKey;
    /*
     * SM2交易密钥加密public key的签名信息
     */
    private String sm2ServerSign;


    public String getSm2TBSCertReq() {
        return sm2TBSCertReq;
    }

    public void setSm2TBSCertReq(String sm2tbsCertReq) {
        sm2TBSCertReq = sm2tbsCertReq;
    }

    public String getSm2ServerPubKey() {
        return sm2ServerPubKey;
    }

    public void setSm2ServerPubKey(String sm2ServerPubKey) {
        this.sm2ServerPubKey = sm2ServerPubKey;
    }

    public String getSm2ServerSign() {
        return sm2ServerSign;
    }

    public void setSm2ServerSign(String sm2ServerSign) {
        this.sm2ServerSign = sm2ServerSign;
    }
}
