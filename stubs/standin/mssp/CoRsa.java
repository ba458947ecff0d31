// Stand-in for the signing service's half of the cooperative RSA keys.
package standin.mssp;

import cn.org.bjca.mssp.clientalg.util.ASymUtil;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

/** One key pair whose private exponent d = d1 + d2 mod phi(n) is split between the device (d1) and the service (d2). */
public final class CoRsa {
    public final BigInteger n;
    public final BigInteger e;
    public final BigInteger d2;

    private CoRsa(BigInteger n, BigInteger e, BigInteger d2) {
        this.n = n;
        this.e = e;
        this.d2 = d2;
    }

    /** Makes n, e, d of the given size and keeps d2 = d - d1 mod phi(n); encPin is the client's d1, Base64. */
    public static CoRsa split(int bits, String encPin) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        BigInteger phi = k.getPrimeP().subtract(BigInteger.ONE).multiply(k.getPrimeQ().subtract(BigInteger.ONE));
        return new CoRsa(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent().subtract(new BigInteger(1, Base64.decode(encPin))).mod(phi));
    }

    /** X.509 SubjectPublicKeyInfo, Base64 (the rsaPubKey the client gets). */
    public String publicKey() throws Exception {
        return Base64.toBase64String(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new RSAPublicKey(n, e)).getEncoded());
    }

    /** m^d2 mod n, Base64; m is the PKCS#1 v1.5 block of hash for alg ("SHA1withRSA", "SHA256withRSA"). */
    public String partialSign(String alg, byte[] hash) throws Exception {
        return Base64.toBase64String(ASymUtil.semSign(alg, BigIntegers.asUnsignedByteArray(d2), Base64.decode(publicKey()), hash));
    }

    /** The client's m^d1 (Base64) times m^d2: the final signature, Base64, or null when it does not verify with e. */
    public String finish(String alg, byte[] hash, String clientPart) throws Exception {
        BigInteger s = new BigInteger(1, Base64.decode(clientPart))
                .multiply(new BigInteger(1, Base64.decode(partialSign(alg, hash)))).mod(n);
        // with exponent 1 the client step gives m itself
        BigInteger m = new BigInteger(1, ASymUtil.semSign(alg, new byte[]{1}, Base64.decode(publicKey()), hash));
        return s.modPow(e, n).equals(m) ? Base64.toBase64String(BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s)) : null;
    }
}
