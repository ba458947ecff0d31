/*
 * Extends RequestBase with an auth code, the user details as a string map and a DeviceInfo.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.DeviceInfo;
import java.util.Map;

/**
 * Request of m2/regwithuseraccount.
 */
public class RegWithUserAccountRequest extends RequestBase {
    private String authCode;
    /**
     * A free-form map rather than a UserInfo bean, so its keys are not checked at compile time.
     */
    private Map<String, String> userInfo;
    private DeviceInfo deviceInfo;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
