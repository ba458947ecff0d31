// Stand-in for the signing SDK's client crypto library (SM2 digest, verification and the client half of the cooperative SM2 signature).
package cn.org.bjca.mssp.clientalg.util;

import cn.org.bjca.mssp.msspjce.jcajce.provider.asymmetric.util.SM2Util;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SEMSM2Util {

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** k*G, uncompressed. */
    public static byte[] calckG(byte[] k) {
        return SM2.getG().multiply(new BigInteger(1, k)).getEncoded(false);
    }

    public static byte[] sm3ForSM2(PublicKey pub, byte[] msg) throws Exception {
        return SM2Util.SM3ForSignature(msg, getPoint(pub));
    }

    public static ECPoint getPoint(PublicKey pub) throws Exception {
        return SM2.getCurve().importPoint(((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(pub)).getQ());
    }

    /** SM2 verification of a DER (r, s) signature over the digest e = SM3(Z || M). */
    public static boolean verify(PublicKey pub, byte[] signature, byte[] e) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(signature);
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        BigInteger n = SM2.getN();
        BigInteger t = r.add(s).mod(n);
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint x = SM2.getG().multiply(s).add(getPoint(pub).multiply(t)).normalize();
        return new BigInteger(1, e).add(x.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /**
     * Client step of a cooperative SM2 data signature: draws k1, R = k1*(k2*G), r = (e + R.x) mod n.
     *
     * @param signParam   k2*G from the service, encoded point
     * @param clientShare d1
     * @return {r, d1*k1, d1*r}, 32 bytes each
     */
    public static byte[][] semsign2(byte[] signParam, byte[] clientShare, byte[] e) throws Exception {
        BigInteger n = SM2.getN();
        BigInteger d1 = new BigInteger(1, clientShare);
        BigInteger k1 = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
        ECPoint rp = SM2.getCurve().decodePoint(signParam).multiply(k1).normalize();
        BigInteger r = new BigInteger(1, e).add(rp.getAffineXCoord().toBigInteger()).mod(n);
        return new byte[][]{BigIntegers.asUnsignedByteArray(32, r),
                BigIntegers.asUnsignedByteArray(32, d1.multiply(k1).mod(n)),
                BigIntegers.asUnsignedByteArray(32, d1.multiply(r).mod(n))};
    }
}
