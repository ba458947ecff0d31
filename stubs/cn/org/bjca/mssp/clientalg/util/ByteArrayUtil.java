// Stand-in for the signing SDK's client crypto library (byte array comparison).
package cn.org.bjca.mssp.clientalg.util;

import java.math.BigInteger;

public class ByteArrayUtil {

    /** Compares as unsigned numbers, so leading zero bytes do not count. */
    public static boolean equalValue(byte[] a, byte[] b) {
        return new BigInteger(1, a).equals(new BigInteger(1, b));
    }
}
