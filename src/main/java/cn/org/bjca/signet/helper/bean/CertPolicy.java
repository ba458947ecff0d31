/*
 * Holds one certificate policy as plain fields. Only id and algoPolicy have setters, while
 * signType, usePINPolicy, certGenType and keyLength can only be read through this class.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * One certificate policy of AppPolicy.
 */
public class CertPolicy {
    private String id;
    private String algoPolicy;
    private String signType;
    private String usePINPolicy;
    private String certGenType;
    /**
     * An int, so it reads 0 when never set.
     */
    private int keyLength;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public void setAlgoPolicy(String algoPolicy) {
        this.algoPolicy = algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getUsePINPolicy() {
        return usePINPolicy;
    }

    public String getCertGenType() {
        return certGenType;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
