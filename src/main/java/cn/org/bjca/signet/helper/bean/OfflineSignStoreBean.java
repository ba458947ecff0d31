/*
 * Keeps one signature as stored on the device in six fields: algorithm policy, hash, hash policy,
 * the signature, the signing certificate and a long sign date. Every field has a getter and
 * setter.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * One offline signature as cached on the device.
 */
public class OfflineSignStoreBean {
    private String algoPolicy;
    private String hash;
    private String hashPolicy;
    /**
     * Spelled signatrue, and its accessors are getSignatrue and setSignatrue, while
     * OfflineSignDataInfos names its field signature.
     */
    private String signatrue;
    private String signCert;
    /**
     * A long primitive, so it reads 0 if never set.
     */
    private long signDate;

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public void setAlgoPolicy(String algoPolicy) {
        this.algoPolicy = algoPolicy;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHashPolicy() {
        return hashPolicy;
    }

    public void setHashPolicy(String hashPolicy) {
        this.hashPolicy = hashPolicy;
    }

    public String getSignatrue() {
        return signatrue;
    }

    public void setSignatrue(String signatrue) {
        this.signatrue = signatrue;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public long getSignDate() {
        return signDate;
    }

    public void setSignDate(long signDate) {
        this.signDate = signDate;
    }
}
