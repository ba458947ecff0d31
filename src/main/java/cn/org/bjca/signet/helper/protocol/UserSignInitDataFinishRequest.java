/*
 * Body for the signdatafinish call, which JSONUtils turns into JSON keyed by these field names,
 * beside whatever RequestBase adds.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.SignDataInfos;
import java.util.List;

/**
 * Request of m2/signdatafinish.
 */
public class UserSignInitDataFinishRequest extends RequestBase {
    private String signDataGroupId;
    /**
     * Gson as set up in JSONUtils leaves a null field out of the JSON, so a null list is not sent
     * at all.
     */
    private List<SignDataInfos> signDataInfos;

    public String getSignDataGroupId() {
        return signDataGroupId;
    }

    public void setSignDataGroupId(String signDataGroupId) {
        this.signDataGroupId = signDataGroupId;
    }

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
