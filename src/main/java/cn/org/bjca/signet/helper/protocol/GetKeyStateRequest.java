package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/getuserkeystate.
 */
public class GetKeyStateRequest extends RequestBase {
}
