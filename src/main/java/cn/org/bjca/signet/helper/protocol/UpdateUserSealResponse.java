package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m/updatepersonalseal.
 */
public class UpdateUserSealResponse extends MSSPResponseBase {
}
