/*
 * Holds one signed item for the caller: business id, certificate, signature and job id. It is
 * Serializable with a fixed serialVersionUID of 1.
 */
package cn.org.bjca.signet.helper.bean;

import java.io.Serializable;

/**
 * One signed item handed back to the caller.
 */
public class SignDataReturnInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String businessId;
    /**
     * setCert exists but no getter does, so the certificate can be set but not read back through
     * this class.
     */
    private String cert;
    private String signature;
    private String signDataJobID;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
    }
}
