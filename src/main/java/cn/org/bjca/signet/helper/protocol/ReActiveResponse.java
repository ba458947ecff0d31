package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m/reactive.
 */
public class ReActiveResponse extends MSSPResponseBase {
}
