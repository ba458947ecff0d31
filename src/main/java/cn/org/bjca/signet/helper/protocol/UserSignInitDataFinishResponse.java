/*
 * Gives the per-item sign data of the signdatafinish answer; the list has no setter, so only
 * field-level parsing such as Gson fills it.
 */
package cn.org.bjca.signet.helper.protocol;

import java.util.List;

import cn.org.bjca.signet.helper.bean.SignDataInfos;

/**
 * Answer of m2/signdatafinish.
 */
public class UserSignInitDataFinishResponse extends MSSPResponseBase {
    private List<SignDataInfos> signDataInfos;

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }
}
