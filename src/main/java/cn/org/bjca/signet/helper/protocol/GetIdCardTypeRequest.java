package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/getappconfig.
 */
public class GetIdCardTypeRequest extends RequestBase {
}
