package cn.org.bjca.signet.helper.bean;

/**
 * Shape a scanned sign QR must parse into.
 */
public class QRImageBean {
    /**
     * Has only a getter, so it stays null unless filled from outside.
     */
    private String signtoken;

    public String getSigntoken() {
        return signtoken;
    }
}
