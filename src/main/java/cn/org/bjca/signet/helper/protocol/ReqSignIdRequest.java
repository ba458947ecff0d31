package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/reqchallengesign.
 */
public class ReqSignIdRequest extends RequestBase {
}
