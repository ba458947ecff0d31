/*
 * Pairs the PIN string pinOne with an OTP string. Both have a getter and setter, and neither value
 * is checked here.
 */
package cn.org.bjca.signet.helper.params;

/**
 * PIN and SMS code of an activation.
 */
public class ParamActiveUser {
    private String pinOne;
    private String otp;

    public String getPinOne() {
        return pinOne;
    }

    public void setPinOne(String pinOne) {
        this.pinOne = pinOne;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
