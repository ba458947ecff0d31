// Stand-in for the signing service's half of the cooperative SM2 keys.
package standin.mssp;

import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.mssp.msspjce.jcajce.provider.asymmetric.util.SM2Util;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

/** One SM2 key pair, P = d*G, with (1+d)^-1 = d1*d2 mod n split between the device (d1) and the service (d2). */
public final class CoSm2 {
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = SM2.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final BigInteger d2;
    public final ECPoint p;

    /** From the client's P1 = d1^-1*G (its sm2PubKey, Base64): draws d2 and makes P = d2^-1*P1 - G. */
    public CoSm2(String sm2PubKey) {
        d2 = drawK();
        p = SM2.getCurve().decodePoint(Base64.decode(sm2PubKey)).multiply(d2.modInverse(N)).subtract(SM2.getG()).normalize();
    }

    /** X.509 SubjectPublicKeyInfo of P, Base64 (the sm2ServerPubKey the client gets, and the P10's key). */
    public String publicKey() throws Exception {
        return Base64.toBase64String(new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), p.getEncoded(false)).getEncoded());
    }

    /** Service half over a TBS request, for the client's Q1 = k1*G (its sm2Parame, Base64): "r;s2;s3", each Base64 of 32 bytes. */
    public String p10Sign(String sm2Parame, byte[] tbs) {
        BigInteger k2 = drawK();
        BigInteger k3 = drawK();
        BigInteger e = new BigInteger(1, SM2Util.SM3ForSignature(tbs, p));
        ECPoint r1 = SM2.getCurve().decodePoint(Base64.decode(sm2Parame)).multiply(k3).add(SM2.getG().multiply(k2)).normalize();
        BigInteger r = e.add(r1.getAffineXCoord().toBigInteger()).mod(N);
        return b64(r) + ";" + b64(d2.multiply(k3).mod(N)) + ";" + b64(d2.multiply(r.add(k2)).mod(N));
    }

    /** A random k in [1, n-1]; for data signing the service keeps k2 and sends signParam(k2). */
    public static BigInteger drawK() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    /** k2*G, Base64 (an item's signParame). */
    public static String signParam(BigInteger k2) {
        return Base64.toBase64String(SM2.getG().multiply(k2).getEncoded(false));
    }

    /**
     * Finishes a data signature from the client's "r;s;t" (SEMSM2Util.semsign2, each Base64): s = d2*(k2*s' + t) - r.
     * Returns the DER (r, s) signature, Base64, or null when it does not verify against P for e = SM3(Z_P || M).
     */
    public String finish(BigInteger k2, byte[] e, String rst) throws Exception {
        String[] part = rst.split(";");
        BigInteger r = new BigInteger(1, Base64.decode(part[0]));
        BigInteger s = d2.multiply(k2.multiply(new BigInteger(1, Base64.decode(part[1])))
                .add(new BigInteger(1, Base64.decode(part[2])))).subtract(r).mod(N);
        byte[] sig = new DERSequence(new ASN1Integer[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
        boolean ok = SEMSM2Util.verify(KeyFactory.getInstance("EC", new BouncyCastleProvider())
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey()))), sig, e);
        return ok ? Base64.toBase64String(sig) : null;
    }

    private static String b64(BigInteger v) {
        return Base64.toBase64String(BigIntegers.asUnsignedByteArray(32, v));
    }
}
