/*
 * Runs the SDK's key code end to end against StandInCa and service-side key halves. For the RSA
 * and SM2 cooperative policies, each test builds the client parameters, lets the service side take
 * its share, and completes a P10 whose signature BouncyCastle checks. It then has the CA issue a
 * certificate, signs DATA jointly, and verifies the result with the certificate's key. Keys
 * generated on the device for offline use are checked the same way. A wrong PIN makes the RSA
 * request signature throw, and in both cooperative tests it makes the service side's finish return
 * null.
 */
package cn.org.bjca.signet.core;

import android.content.Context;

import cn.org.bjca.mssp.clientalg.util.ASymUtil;
import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.EncodeUtil;
import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.utils.CertUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import standin.mssp.CoRsa;
import standin.mssp.CoSm2;
import standin.mssp.StandInCa;
import standin.server.SigningServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CooperativeKeysTest {
	/**
	 * A single provider instance is passed explicitly to the P10 checks and to the verifiers, so
	 * neither depends on providers being registered.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * Every verify call checks against these bytes, so each signature under test must be over
	 * DATA. offlineSign turns them back into text first.
	 */
	private static final byte[] DATA = "recipe 42".getBytes();
	private static StandInCa ca;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once for the class, before any test calls the SDK's crypto code. The CA created
		// here is shared by all three tests.
		WSecurityEnginePackage.init(null);
		ca = new StandInCa();
	}

	@Test
	public void rsaRequestCertificateAndDataSignature() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Fills params under the policy id p1 for user U1 with PIN 111111; the client keys are
		// stored under names that end in U1.
		CertUtils.genParamsWithPolicy(ctx, "otp", "111111", "U1", params, policy("RSA", "SIGN", "USE_PIN"));
		// The service side unseals encPin with the same "otp" and uses it to split a 1024-bit RSA
		// key, keeping its own part in key.
		CoRsa key = CoRsa.split(1024, SigningServer.unseal("otp", (String) param(params).get("encPin")));
		String tbs = EncodeUtil.base64Encode(StandInCa.tbsRequest("CN=rsa user", key.publicKey()));
		// The service's half of the request signature is taken over the SHA-256 hash of the
		// decoded to-be-signed bytes.
		String half = key.partialSign("SHA256withRSA", CipherUtil.hash("SHA256", EncodeUtil.base64Decode(tbs)));
		Signet signet = new Signet(ctx);
		// The client completes the request signature with its key TEMP_KEY_SIGN_RSA plus U1 and
		// the correct PIN.
		String sig = signet.clientSign("TEMP_KEY_SIGN_RSAU1", "111111", "SHA256withRSA", "TEXT", tbs, half, key.publicKey());
		// p10Key fails the test unless the P10's signature verifies; the returned key is later
		// used for data signing.
		PublicKey pub = p10Key(signet.GenerateP10("SHA256withRSA", tbs, sig));
		// With PIN 222222 the same completion must throw SignatureException instead of yielding a
		// bad signature.
		assertThrows(SignatureException.class, () -> signet.clientSign("TEMP_KEY_SIGN_RSAU1", "222222", "SHA256withRSA", "TEXT",
				tbs, half, key.publicKey()));
		// A fresh P10 from the same inputs goes to the CA, and the certificate's key is what the
		// data signature is verified against.
		byte[] cert = EncodeUtil.base64Decode(ca.issue(signet.GenerateP10("SHA256withRSA", tbs, sig)));

		byte[] hash = CipherUtil.hash("SHA256", DATA);
		// For data, the client share regained with the PIN signs the hash, and the service side's
		// finish combines that into the full signature.
		String fin = key.finish("SHA256withRSA", hash, EncodeUtil.base64Encode(ASymUtil.semSign("SHA256withRSA",
				signet.regainClientSecret("111111", "TEMP_KEY_SIGN_RSAU1"), pub.getEncoded(), hash)));
		assertTrue(verify("SHA256withRSA", cert, EncodeUtil.base64Decode(fin)));
		// A share regained with the wrong PIN makes finish return null rather than a signature.
		assertNull(key.finish("SHA256withRSA", hash, EncodeUtil.base64Encode(ASymUtil.semSign("SHA256withRSA",
				signet.regainClientSecret("222222", "TEMP_KEY_SIGN_RSAU1"), pub.getEncoded(), hash))));
	}

	@Test
	public void sm2RequestCertificateAndDataSignature() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// NO_PIN with an empty PIN: the client's PIN is a value it keeps itself, which is read
		// back below.
		CertUtils.genParamsWithPolicy(ctx, "otp", "", "U2", params, policy("SM2", "AUTH", "NO_PIN"));
		Map<?, ?> p = param(params);
		CoSm2 key = new CoSm2(SigningServer.unseal("otp", (String) p.get("sm2PubKey")));
		byte[] tbs = StandInCa.tbsRequest("CN=sm2 user", key.publicKey());
		Signet signet = new Signet(ctx);
		// Reads the value kept under TEMP_KEY_LOGIN_RANDOM plus U2 and uses it as the PIN for
		// every later client call.
		String pin = signet.getProperty("TEMP_KEY_LOGIN_RANDOMU2");
		// The service's request part is made from the sm2Parame entry that genParamsWithPolicy put
		// in p1.
		String sig = signet.clientSign("TEMP_KEY_LOGIN_SM2U2", pin, "sm2", "TEXT", EncodeUtil.base64Encode(tbs),
				key.p10Sign((String) p.get("sm2Parame"), tbs), key.publicKey());
		String p10 = signet.GenerateP10("sm2", EncodeUtil.base64Encode(tbs), sig);
		byte[] cert = EncodeUtil.base64Decode(ca.issue(p10));

		// The digest e depends on the P10's public key as well as on DATA.
		byte[] e = SEMSM2Util.sm3ForSM2(p10Key(p10), DATA);
		// The service side draws k2 and passes the client only signParam(k2); finish needs that
		// same k2.
		BigInteger k2 = CoSm2.drawK();
		String fin = key.finish(k2, e, semsign2(CoSm2.signParam(k2), signet.regainClientSecret(pin, "TEMP_KEY_LOGIN_SM2U2"), e));
		assertTrue(verify("SM3withSM2", cert, EncodeUtil.base64Decode(fin)));
		// A share regained with PIN 000000 instead of the kept value makes finish return null.
		assertNull(key.finish(k2, e, semsign2(CoSm2.signParam(k2), signet.regainClientSecret("000000", "TEMP_KEY_LOGIN_SM2U2"), e)));
	}

	@Test
	public void offlineRequestsAndSignatures() throws Exception {
		// Both offline keys are kept under user U3 with PIN 123456; offlineSign builds the same
		// names from algo.
		PublicKey rsa = p10Key(CertUtils.genRSAP10(ctx, "CN=offline", 1024, "KEY_OFFLINE_SIGN_RSAU3", "123456"));
		PublicKey sm2 = p10Key(CertUtils.genSM2P10(ctx, "CN=offline", 256, "KEY_OFFLINE_SIGN_SM2U3", "123456"));
		assertTrue(verify("SHA256withRSA", rsa, offlineSign(new String(DATA), "RSA", "SHA256")));
		assertTrue(verify("SM3withSM2", sm2, offlineSign(new String(DATA), "SM2", "SM3")));
		// Signing "other" while verify checks against DATA must fail, which shows the verify is
		// not accepting any input.
		assertFalse(verify("SM3withSM2", sm2, offlineSign("other", "SM2", "SM3")));
		// A stored key cut short fails at its decryption, not later as a key of the wrong form.
		DeviceStore.setPlainInfo(ctx, "KEY_OFFLINE_SIGN_RSAU4", DeviceStore.getPlainInfo(ctx, "KEY_OFFLINE_SIGN_RSAU3").substring(0, 20));
		assertThrows(IllegalBlockSizeException.class, () -> CertUtils.genOfflineSign(ctx, "x", "RSA", "SHA256", null, "123456", "KEY_OFFLINE_SIGN_RSAU4"));
	}

	/**
	 * Policy p1 with COORDINATION generation; only the algorithm, sign type and PIN policy vary
	 * between tests.
	 */
	private static CertPolicy policy(String algo, String signType, String pinPolicy) {
		return JSONUtils.JSON2Object("{\"id\":\"p1\",\"algoPolicy\":\"" + algo + "\",\"signType\":\"" + signType
				+ "\",\"usePINPolicy\":\"" + pinPolicy + "\",\"certGenType\":\"COORDINATION\"}", CertPolicy.class);
	}

	private byte[] offlineSign(String text, String algo, String hash) throws Exception {
		return EncodeUtil.base64Decode(CertUtils.genOfflineSign(ctx, text, algo, hash, null, "123456", "KEY_OFFLINE_SIGN_" + algo + "U3"));
	}

	/** The client key parameters that genParamsWithPolicy put for policy p1, as the service reads them. */
	private static Map<?, ?> param(Map<String, String> params) {
		// params maps the policy id to Base64 JSON, which is decoded to a Map the way the service
		// would read it.
		return JSONUtils.JSON2Object(new String(EncodeUtil.base64Decode(params.get("p1"))), Map.class);
	}

	private static String semsign2(String signParam, byte[] share, byte[] e) throws Exception {
		byte[][] rst = SEMSM2Util.semsign2(EncodeUtil.base64Decode(signParam), share, e);
		// The three parts of semsign2's result are Base64 encoded and joined with semicolons, in
		// order, for finish.
		return EncodeUtil.base64Encode(rst[0]) + ";" + EncodeUtil.base64Encode(rst[1]) + ";" + EncodeUtil.base64Encode(rst[2]);
	}

	/** The P10's key, after BouncyCastle's signature check of the P10. */
	private static PublicKey p10Key(String p10) throws Exception {
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(EncodeUtil.base64Decode(p10)).setProvider(BC);
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo())));
		return req.getPublicKey();
	}

	private static boolean verify(String alg, byte[] cert, byte[] sig) throws Exception {
		// The provider named MSSP must be registered, or getInstance throws
		// NoSuchProviderException.
		return verify(alg, CertificateFactory.getInstance("X.509", "MSSP").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey(), sig);
	}

	private static boolean verify(String alg, PublicKey key, byte[] sig) throws Exception {
		Signature v = Signature.getInstance(alg, BC);
		v.initVerify(key);
		v.update(DATA);
		return v.verify(sig);
	}
}
