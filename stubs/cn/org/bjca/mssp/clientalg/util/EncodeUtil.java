// Stand-in for the signing SDK's client crypto library (Base64 and unsigned big-integer encodings).
package cn.org.bjca.mssp.clientalg.util;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;

public class EncodeUtil {

    public static String base64Encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data);
    }

    public static byte[] bigInteger2ByteArray(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(v);
    }

    public static byte[] bigInteger2ByteArray(BigInteger v, int len) {
        return BigIntegers.asUnsignedByteArray(len, v);
    }

    public static BigInteger byteArray2BigInteger(byte[] data) {
        return new BigInteger(1, data);
    }
}
