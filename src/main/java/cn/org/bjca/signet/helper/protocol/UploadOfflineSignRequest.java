package cn.org.bjca.signet.helper.protocol;

/**
 * Request of m2/recordlocalsigndata.
 */
public class UploadOfflineSignRequest extends RequestBase {
}
