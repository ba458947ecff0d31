/*
 * The batch of signature results that SignPresenter.signBatch posts to the service. It is
 * Serializable because signBatch puts it into the message Bundle under "signedData".
 */
package cn.org.bjca.sdk.core.inner.beans;

import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;

import java.io.Serializable;
import java.util.List;

/**
 * comment: 提交的签名结果: the sign group (businessGroupId) and each item's signature
 */
public class SignedBatchBean implements Serializable {
    private String clientId;
    private String businessGroupId;
    private List<SignDataReturnInfo> signDatas;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setBusinessGroupId(String businessGroupId) {
        this.businessGroupId = businessGroupId;
    }

    /**
     * SignPresenter.buildBatch passes an empty list in place of null, so a batch built there
     * always carries a signDatas array.
     */
    public void setSignDatas(List<SignDataReturnInfo> signDatas) {
        this.signDatas = signDatas;
    }
}
