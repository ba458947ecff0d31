/*
 * Adds one pin string to RequestBase, with a setter and no getter.
 */
package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m/checkpin.
 */
public class PinVerifyRequest extends RequestBase {
    private String pin;

    public void setPin(String pin) {
        this.pin = pin;
    }
}
