package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/signdatafinish.
 */
public class UserSignInitDataFinishResponse extends MSSPResponseBase {
}
