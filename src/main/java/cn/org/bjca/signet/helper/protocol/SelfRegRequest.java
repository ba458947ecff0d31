/*
 * Extends RequestBase with a single SelfRegUserInfo, which adds a mobile number to the ID-card
 * fields of UserInfoBean.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.SelfRegUserInfo;

/**
 * Request of m2/selfreg.
 */
public class SelfRegRequest extends RequestBase {
    private SelfRegUserInfo userInfo;

    public SelfRegUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(SelfRegUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
