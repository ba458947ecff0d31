/*
 * Answer to the signinit call: one algorithm policy, data type, sign type and memo for the answer
 * as a whole, and the list of sign data items; only the policy and the list can be set after
 * parsing.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.SignDataInfos;
import java.util.List;

/**
 * Answer of m2/signinit.
 */
public class UserSignInitResponse extends MSSPResponseBase {
    private String algoPolicy;
    private String dataType;
    private String signType;
    private String memo;
    /**
     * Unlike dataType, signType and memo, this list has a setter, so a caller can replace it after
     * the answer is parsed.
     */
    private List<SignDataInfos> signDataInfos;

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public void setAlgoPolicy(String algoPolicy) {
        this.algoPolicy = algoPolicy;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSignType() {
        return signType;
    }

    public String getMemo() {
        return memo;
    }

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
