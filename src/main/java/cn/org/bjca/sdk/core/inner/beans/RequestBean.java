/*
 * The body that SignPresenter.requestSign posts as JSON to get the data to sign. It is
 * Serializable, so it can also be put into a Bundle or Intent.
 */
package cn.org.bjca.sdk.core.inner.beans;

import java.io.Serializable;
import java.util.List;

/**
 * comment: 获取待签数据请求
 */
public class RequestBean implements Serializable {
    private String clientId;
    private String deviceId;
    private String openId;
    private List<String> signDataIdList;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes show up in the
     * request.
     */
    public List<String> getSignDataIdList() {
        return signDataIdList;
    }

    public void setSignDataIdList(List<String> signDataIdList) {
        this.signDataIdList = signDataIdList;
    }
}
