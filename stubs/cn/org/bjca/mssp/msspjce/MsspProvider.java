// Stand-in for the JCA provider named "MSSP" of the signing SDK's repackaged BouncyCastle: BouncyCastle's services plus SM2 names.
package cn.org.bjca.mssp.msspjce;

import org.bouncycastle.jcajce.provider.asymmetric.ec.GMKeyPairGeneratorSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

public class MsspProvider extends Provider {

    public MsspProvider() {
        super("MSSP", 1.0, "BouncyCastle with SM2 names");
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            if (!e.getKey().toString().startsWith("Provider.id")) {
                put(e.getKey(), e.getValue());
            }
        }
        put("KeyPairGenerator.SM2", Sm2KeyPairGenerator.class.getName());
        put("KeyFactory.SM2", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi$EC");
        put("Alg.Alias.Signature.SM2", "SM3WITHSM2");
    }

    /** Any key size gives a key on the SM2 curve. */
    public static class Sm2KeyPairGenerator extends GMKeyPairGeneratorSpi.SM2 {
        @Override
        public void initialize(int strength, SecureRandom random) {
            try {
                initialize(new ECGenParameterSpec("sm2p256v1"), random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
