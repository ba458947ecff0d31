package cn.org.bjca.signet.helper.bean;

/**
 * User of a self registration; pictures are uploaded file ids.
 */
public class SelfRegUserInfo extends UserInfoBean {
    /**
     * Adds the mobile number to the precheck user's name, ID and pictures.
     */
    private String mobile;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
