/*
 * Extends MSSPResponseBase with a group id, algorithm policy, data type, sign type and a list of
 * SignDataInfos items. dataType and signType can only be read here, while the other fields also
 * have setters.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.SignDataInfos;
import java.util.List;

/**
 * Answer that adds a sign data job.
 */
public class AddSignDataJobResponse extends MSSPResponseBase {
    private String signDataGroupId;
    /**
     * A single value at the response level, while each SignDataInfos item carries its own
     * signParame.
     */
    private String algoPolicy;
    private String dataType;
    private String signType;
    /**
     * Has no initial value, so getSignDataInfos returns null unless the list is set.
     */
    private List<SignDataInfos> signDataInfos;

    public String getSignDataGroupId() {
        return signDataGroupId;
    }

    public void setSignDataGroupId(String signDataGroupId) {
        this.signDataGroupId = signDataGroupId;
    }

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

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
