/*
 * Extends RequestBase with a mobile number, msspID, a one-time code and a DeviceInfo, each with a
 * getter and setter.
 */
package cn.org.bjca.signet.helper.bean;

import cn.org.bjca.signet.helper.protocol.RequestBase;

/**
 * Request of the automatic login.
 */
public class ParamAutoLoginRequest extends RequestBase {
    private String mobile;
    private String msspID;
    private String otp;
    /**
     * The setter stores the given DeviceInfo object itself, so later changes to that object show
     * up in this request.
     */
    private DeviceInfo deviceInfo;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
