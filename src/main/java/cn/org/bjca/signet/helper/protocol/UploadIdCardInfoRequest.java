/*
 * Extends RequestBase with a name, ID-card number, ID-card type and an image string. The first
 * three match UserInfo's fields, but this class does not extend UserInfo.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/uploadidcardimage.
 */
public class UploadIdCardInfoRequest extends RequestBase {
    private String name;
    private String idCard;
    private String idCardType;
    /**
     * Has a setter but no getter.
     */
    private String image;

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

    public void setImage(String image) {
        this.image = image;
    }
}
