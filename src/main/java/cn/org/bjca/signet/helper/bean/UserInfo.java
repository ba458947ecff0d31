/*
 * Holds a user's name, ID-card number and ID-card type as strings with getters and setters.
 * UserInfoBean extends this class with two picture fields.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * User of a device activation.
 */
public class UserInfo {
    private String name;
    private String idCard;
    /**
     * A free string, not checked against any allowed types here.
     */
    private String idCardType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }
}
