package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m/checkpin.
 */
public class PinVerifyResponse extends MSSPResponseBase {
}
