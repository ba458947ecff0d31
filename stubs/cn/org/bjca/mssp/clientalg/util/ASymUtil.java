// Stand-in for the signing SDK's client crypto library (client half of the cooperative RSA signature).
package cn.org.bjca.mssp.clientalg.util;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class ASymUtil {

    /**
     * m^d1 mod n, m being the PKCS#1 v1.5 block of the DigestInfo of hash.
     *
     * @param alg         "SHA1withRSA" or "SHA256withRSA"
     * @param clientShare d1, unsigned big-endian
     * @param pubKey      the X.509 SubjectPublicKeyInfo of the key pair (gives n)
     */
    public static byte[] semSign(String alg, byte[] clientShare, byte[] pubKey, byte[] hash) throws Exception {
        RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));
        AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder()
                .find(new DefaultSignatureAlgorithmIdentifierFinder().find(alg));
        byte[] info = new DigestInfo(new AlgorithmIdentifier(digest.getAlgorithm(), DERNull.INSTANCE), hash).getEncoded();
        PKCS1Encoding block = new PKCS1Encoding(new RSAEngine());
        block.init(true, new RSAKeyParameters(true, pub.getModulus(), new BigInteger(1, clientShare)));
        return block.processBlock(info, 0, info.length);
    }
}
