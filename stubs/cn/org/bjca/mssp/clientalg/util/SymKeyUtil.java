// Stand-in for the signing SDK's client crypto library (random keys and the PIN form sent to the service).
package cn.org.bjca.mssp.clientalg.util;

import java.security.SecureRandom;

public class SymKeyUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] GenRandomKey(int len) {
        byte[] key = new byte[len];
        RANDOM.nextBytes(key);
        return key;
    }

    /** Deterministic, so the service can compare the PIN given at activation with later ones: Base64 of SM3(PIN). */
    public static String encPin(String pin) throws Exception {
        return EncodeUtil.base64Encode(CipherUtil.hash("SM3", pin.getBytes("UTF-8")));
    }
}
