// Stand-in for SM2Util of the signing SDK's repackaged BouncyCastle (the SM2 message digest), on BouncyCastle.
package cn.org.bjca.mssp.msspjce.jcajce.provider.asymmetric.util;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;

public class SM2Util {

    private static final byte[] USER_ID = "1234567812345678".getBytes();

    /** e = SM3(Z_A || msg) with the default user ID, as SM3withSM2 computes it. */
    public static byte[] SM3ForSignature(byte[] msg, ECPoint pub) {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECPoint g = x9.getG().normalize();
        ECPoint p = pub.normalize();
        SM3Digest d = new SM3Digest();
        d.update((byte) (USER_ID.length * 8 >> 8));
        d.update((byte) (USER_ID.length * 8));
        d.update(USER_ID, 0, USER_ID.length);
        for (byte[] v : new byte[][]{x9.getCurve().getA().getEncoded(), x9.getCurve().getB().getEncoded(),
                g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
                p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded()}) {
            d.update(v, 0, v.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        d.update(out, 0, out.length);
        d.update(msg, 0, msg.length);
        d.doFinal(out, 0);
        return out;
    }
}
