package cn.org.bjca.signet.helper.bean;

/**
 * Active code read from a QR; sent whole as Base64 JSON authCode.
 */
public class ActiveCodeBean {
    /**
     * Has a getter only; nothing in this class sets operType.
     */
    private String operType;
    /** The code itself, carried to the server inside the authCode. */
    private String activeCode;

    public String getOperType() {
        return operType;
    }
}
