package cn.org.bjca.signet;

/**
 * The certificates a device holds; ALL_CERT asks for every one of them.
 */
public enum CertType {
	/**
	 * The four concrete names match the store key prefixes in DeviceStore.CERT_KEYS.
	 */
	ALL_CERT, RSA_SIGN_CERT, RSA_LOGIN_CERT, SM2_SIGN_CERT, SM2_LOGIN_CERT
}
