package cn.org.bjca.signet.sdk;

/**
 * Result of a signature image capture.
 */
public class SignImgEntity extends ResultEntity {
}
