/*
 * Adds front and back ID-card picture strings to the name and card fields inherited from UserInfo.
 * SelfRegUserInfo extends this class further with a mobile number.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * User of a precheck.
 */
public class UserInfoBean extends UserInfo {
    private String idCardPositivePicture;
    /**
     * Spelled Negtive, and its accessors are spelled the same way.
     */
    private String idCardNegtivePicture;

    public String getIdCardPositivePicture() {
        return idCardPositivePicture;
    }

    public void setIdCardPositivePicture(String idCardPositivePicture) {
        this.idCardPositivePicture = idCardPositivePicture;
    }

    public String getIdCardNegtivePicture() {
        return idCardNegtivePicture;
    }

    public void setIdCardNegtivePicture(String idCardNegtivePicture) {
        this.idCardNegtivePicture = idCardNegtivePicture;
    }
}
