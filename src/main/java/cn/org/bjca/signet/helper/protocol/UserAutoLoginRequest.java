/*
 * Extends RequestBase with an mssp id and a DeviceInfo. ParamAutoLoginRequest carries the same two
 * fields plus a mobile number and a one-time code.
 */
package cn.org.bjca.signet.helper.protocol;

import cn.org.bjca.signet.helper.bean.DeviceInfo;

/**
 * Request of m2/userlogin.
 */
public class UserAutoLoginRequest extends RequestBase {
    private String msspID;
    private DeviceInfo deviceInfo;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
