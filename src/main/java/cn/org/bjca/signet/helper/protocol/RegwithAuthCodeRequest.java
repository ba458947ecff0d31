/*
 * Extends RequestBase with an auth code, a user type and a DeviceInfo, each with a getter and
 * setter. Its answer is RegWithAuthCodeResponse.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.DeviceInfo;

/**
 * Request of m2/regwithauthcode.
 */
public class RegwithAuthCodeRequest extends RequestBase {
    /**
     * Unlike RegWithUserAccountRequest, this request sends no user details along with the code.
     */
    private String authCode;
    private String userType;
    private DeviceInfo deviceInfo;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
