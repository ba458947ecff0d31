/*
 * Holds one sign data job read from a server answer: job id, algorithm policy, sign and data
 * types, the data, a memo, sign parameters and the signature, on top of the MSSPResponseBase
 * fields. Only the job id and algorithm policy have setters, so the other fields are filled only
 * by a parser that writes fields directly, such as the Gson behind JSONUtils.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Answer carrying one sign data job.
 */
public class UserGetSignDataResponse extends MSSPResponseBase {
    private String signDataJobID;
    private String algoPolicy;
    private String signType;
    private String dataType;
    private String data;
    private String memo;
    private String signParame;
    private String signature;

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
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

    public String getDataType() {
        return dataType;
    }

    public String getData() {
        return data;
    }

    public String getMemo() {
        return memo;
    }

    public String getSignParame() {
        return signParame;
    }

    public String getSignature() {
        return signature;
    }
}
