/*
 * Extends RequestBase with a user type, a UserInfoBean with ID-card pictures, an auth code and a
 * DeviceInfo, each with a getter and setter.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.DeviceInfo;
import cn.org.bjca.signet.helper.bean.UserInfoBean;

/**
 * Request of m2/precheck.
 */
public class PrecheckRequest extends RequestBase {
    private String userType;
    /**
     * Typed as UserInfoBean, so a SelfRegUserInfo also fits here.
     */
    private UserInfoBean userInfo;
    /**
     * A plain string. ActiveCodeBean describes authCode as Base64 JSON, but no encoding happens in
     * this class.
     */
    private String authCode;
    private DeviceInfo deviceInfo;

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
