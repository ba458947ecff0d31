/*
 * Carries one signature as uploaded: the hash, the algorithm policy, the signature string and a
 * long sign date. Each has a getter and setter.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * One offline signature as uploaded.
 */
public class OfflineSignDataInfos {
    private String hash;
    private String algoPolicy;
    /**
     * OfflineSignStoreBean spells its matching field signatrue, so the two names differ.
     */
    private String signature;
    /**
     * A long primitive, so it reads 0 when unset.
     */
    private long signDate;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public void setAlgoPolicy(String algoPolicy) {
        this.algoPolicy = algoPolicy;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getSignDate() {
        return signDate;
    }

    public void setSignDate(long signDate) {
        this.signDate = signDate;
    }
}
