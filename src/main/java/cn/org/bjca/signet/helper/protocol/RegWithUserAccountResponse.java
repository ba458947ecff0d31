package cn.org.bjca.signet.helper.protocol;

/**
 * Answer of m2/regwithuseraccount, handed on whole to the registration page: the same fields as
 * the auth-code registration.
 */
public class RegWithUserAccountResponse extends RegWithAuthCodeResponse {
}
