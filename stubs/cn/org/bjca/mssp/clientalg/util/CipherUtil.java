// Stand-in for the signing SDK's client crypto library (digests), on the JDK and BouncyCastle.
package cn.org.bjca.mssp.clientalg.util;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CipherUtil {

    /** Digest by a name such as "SHA1", "sha256" or "SM3". */
    public static byte[] hash(String alg, byte[] data) {
        String name = alg.toUpperCase(Locale.ROOT).replace("-", "");
        if (name.equals("SM3")) {
            SM3Digest d = new SM3Digest();
            byte[] out = new byte[d.getDigestSize()];
            d.update(data, 0, data.length);
            d.doFinal(out, 0);
            return out;
        }
        try {
            return MessageDigest.getInstance(name.replace("SHA", "SHA-")).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(alg, e);
        }
    }
}
