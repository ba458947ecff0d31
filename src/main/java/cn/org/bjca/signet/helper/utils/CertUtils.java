/*
 * Prepares certificate key material on the device. genParamsWithPolicy has Signet create a client
 * key and packs its parameters for each policy. genRSAP10 and genSM2P10 instead make a key pair
 * locally, store the private key SM4-encrypted in DeviceStore under a PIN-derived key, and return
 * a signed PKCS#10 request. genOfflineSign later reads that stored key back through decStorePriKey
 * and signs data with it, so it needs certCode equal to the keyStore alias and doSign_pin equal to
 * the pin64 used at generation. hasOfflineCert only checks DeviceStore for a non-empty entry.
 */
package cn.org.bjca.signet.helper.utils;

import android.content.Context;

import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.EncodeUtil;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.core.Signet;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.params.CertParamRSA;
import cn.org.bjca.signet.helper.params.CertParamSM2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CertUtils {

/*
签发P10过程工具方法
 */
	public static void genParamsWithPolicy(Context activity, String authStr, String pin, String cert_code, Map<String, String> param, CertPolicy policy) {
		// Fills param with one entry keyed by policy.getId(): the base64 of a JSON parameter
		// object built around a client key. Signet creates that key under an alias made of a
		// prefix, chosen by algorithm and sign type, plus cert_code. Only the RSA and SM2
		// algorithms with the AUTH and SIGN types are handled; any other combination leaves param
		// unchanged, and an existing entry for the same id is replaced.
		Signet signet = new Signet(activity);
		// The random is stored per cert_code and reused, so every NO_PIN call for the same
		// cert_code protects its key with the same value; only the first call generates and saves
		// it.
		String keyRandom = signet.getProperty("TEMP_KEY_LOGIN_RANDOM" + cert_code);
		if (StringUtils.isEmpty(keyRandom)) {
			keyRandom = signet.generateRandom(16);
			signet.setProperty("TEMP_KEY_LOGIN_RANDOM" + cert_code, keyRandom);
		}
		if (policy.getAlgoPolicy().equalsIgnoreCase("RSA")) {
			if (policy.getSignType().equalsIgnoreCase("AUTH")) {
				// USE_PIN keeps the caller's pin, NO_PIN substitutes the stored random, and any
				// other policy value gives an empty pin; the same three-way choice repeats in each
				// branch below.
				if (policy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
					// the caller's pin is used as given
				} else if (policy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
					pin = keyRandom;
				} else {
					pin = "";
				}
				// Example: RSA AUTH with cert_code "A1" creates the key under
				// "TEMP_KEY_LOGIN_RSAA1", while SIGN uses the TEMP_KEY_SIGN_ prefix instead.
				String pubKey = signet.generateClientKey("TEMP_KEY_LOGIN_RSA" + cert_code, authStr, pin, "rsa");
				CertParamRSA rsaParam = new CertParamRSA();
				rsaParam.setEncPin(pubKey);
				param.put(policy.getId(), StringUtils.base64Encode(JSONUtils.Object2JSON(rsaParam).getBytes()));
			} else if (policy.getSignType().equalsIgnoreCase("SIGN")) {
				if (policy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
					// the caller's pin is used as given
				} else if (policy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
					pin = keyRandom;
				} else {
					pin = "";
				}
				String pubKey = signet.generateClientKey("TEMP_KEY_SIGN_RSA" + cert_code, authStr, pin, "rsa");
				CertParamRSA rsaParam = new CertParamRSA();
				rsaParam.setEncPin(pubKey);
				param.put(policy.getId(), StringUtils.base64Encode(JSONUtils.Object2JSON(rsaParam).getBytes()));
			}
		} else if (policy.getAlgoPolicy().equalsIgnoreCase("SM2")) {
			if (policy.getSignType().equalsIgnoreCase("AUTH")) {
				CertParamSM2 sm2Param = new CertParamSM2();
				// SM2 parameters also carry g, calculated from a fresh random on every call, so
				// unlike keyRandom it is not persisted between calls.
				String random = signet.generateRandom(32);
				String g = signet.calculateG(random);
				sm2Param.setSm2Parame(g);
				if (policy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
					// the caller's pin is used as given
				} else if (policy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
					pin = keyRandom;
				} else {
					pin = "";
				}
				String pubKey = signet.generateClientKey("TEMP_KEY_LOGIN_SM2" + cert_code, authStr, pin, "sm2");
				sm2Param.setSm2PubKey(pubKey);
				param.put(policy.getId(), StringUtils.base64Encode(JSONUtils.Object2JSON(sm2Param).getBytes()));
			} else if (policy.getSignType().equalsIgnoreCase("SIGN")) {
				CertParamSM2 sm2Param = new CertParamSM2();
				String random = signet.generateRandom(32);
				String g = signet.calculateG(random);
				sm2Param.setSm2Parame(g);
				if (policy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
					// the caller's pin is used as given
				} else if (policy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
					pin = keyRandom;
				} else {
					pin = "";
				}
				String pubKey = signet.generateClientKey("TEMP_KEY_SIGN_SM2" + cert_code, authStr, pin, "sm2");
				sm2Param.setSm2PubKey(pubKey);
				param.put(policy.getId(), StringUtils.base64Encode(JSONUtils.Object2JSON(sm2Param).getBytes()));
			}
		}
	}

/*
签发阶段生成P10方法
 */
	/**
	 * 生成 RSA 算法的 P10 请求
	 *
	 * @param dn
	 *            p10 的主题
	 * @param keyLen
	 *            密钥的长度
	 * @param keyStore
	 *            密钥仓库的名字
	 * @param pin64
	 *            密钥仓库的 pin base64处理的
	 * @return base64 编码的 P10
	 * @throws Exception
	 */
	public static String genRSAP10(Context activity, String dn, int keyLen, String keyStore, String pin64) throws Exception {
		// keyLen is passed straight to the generator, so its accepted range is whatever the
		// installed RSA provider allows.
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.
				getInstance("RSA");
		keyPairGenerator.initialize(keyLen);
		KeyPair keyPair = keyPairGenerator.genKeyPair();
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		// generate subjectPublicKeyInfo
		SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(
				ASN1Sequence.getInstance(publicKey.getEncoded()));

		// The private key is encrypted and written to DeviceStore under keyStore before the
		// request is built, so a later failure still leaves it stored; pin64 must be base64
		// because encStorePriKey decodes it.
		encStorePriKey(activity, pin64, StringUtils.base64Encode(privateKey.getEncoded()), keyStore);

		// The request carries no attributes, so only the subject and the public key are signed.
		CertificationRequestInfo p10Info = new CertificationRequestInfo(
				new X500Name(dn), subjectPublicKeyInfo, null);
		AlgorithmIdentifier signAlg = new AlgorithmIdentifier(
				OIWObjectIdentifiers.sha1WithRSA);
		CertificationRequest p10;
		DERBitString signature;
		byte[] enc = p10Info.getEncoded();

		// SHA1withRSA here pairs with the sha1WithRSA identifier placed in the request; changing
		// one requires changing the other.
		Signature sig = Signature.getInstance("SHA1withRSA");

		sig.initSign(privateKey);
		// The signature covers the DER encoding of the request info, which is what a PKCS#10
		// verifier recomputes.
		sig.update(enc);
		byte[] sign = sig.sign();
		signature = new DERBitString(sign);
		p10 = new CertificationRequest(p10Info, signAlg, signature);

		return EncodeUtil.base64Encode(p10.getEncoded());
	}

	/**
	 * 生成 SM2 的 P10 请求
	 *
	 * @param dn
	 *            p10 的主题
	 * @param keyLen
	 *            密钥的长度
	 * @param keyStore
	 *            密钥仓库的名字
	 * @param pin64
	 *            密钥仓库的 pin base64处理的
	 * @return base64 编码的 P10
	 * @throws Exception
	 */
	public static String genSM2P10(Context activity, String dn, int keyLen, String keyStore, String pin64)
			throws Exception {
		// The SM2 generator comes from the MSSP provider, which must be registered before this
		// call or getInstance throws.
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
				"SM2", "MSSP");
		keyPairGenerator.initialize(keyLen);
		KeyPair keyPair = keyPairGenerator.genKeyPair();
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		encStorePriKey(activity, pin64, StringUtils.base64Encode(privateKey.getEncoded()), keyStore);

		// generate subjectPublicKeyInfo
		SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(
				ASN1Sequence.getInstance(publicKey.getEncoded()));

		CertificationRequestInfo certificationRequestInfo = new CertificationRequestInfo(
				new X500Name(dn), subjectPublicKeyInfo, null);

		// The declared algorithm is SM2 signing with SM3, while the signature below comes from the
		// SM2 Signature instance; keep the two in agreement when changing either.
		AlgorithmIdentifier signAlgn = new AlgorithmIdentifier(
				GMObjectIdentifiers.sm2sign_with_sm3);

		// get sign data
		byte[] enc = certificationRequestInfo.getEncoded();
		Signature sig = Signature.getInstance("SM2");
		sig.initSign(privateKey);
		sig.update(enc);
		byte[] sign = sig.sign();
		DERBitString signature = new DERBitString(sign);
		CertificationRequest p10 = new CertificationRequest(
				certificationRequestInfo, signAlgn, signature);

		return EncodeUtil.base64Encode(p10.getEncoded());
	}

	/**
	 * 生成离线签名数据
	 *
	 * @param data
	 *            待签名数据
	 * @param msspKeytypeAlgo
	 *            密钥算法
	 * @param hashAlgo
	 *            摘要算法
	 * @return base64 编码的签名值
	 */
	public static String genOfflineSign(Context activity, String data, String
			msspKeytypeAlgo, String hashAlgo, String certAlgoOid, String
			doSign_pin, String certCode)
			throws Exception {
		// Example: hashAlgo "SM3" and msspKeytypeAlgo "SM2" give "SM3withSM2"; the same key
		// algorithm name also selects the KeyFactory.
		String signAlgo = hashAlgo + "with" + msspKeytypeAlgo;
		KeyFactory kf = KeyFactory.getInstance(msspKeytypeAlgo, "MSSP");
		// certCode serves as the DeviceStore alias here, so it must equal the keyStore name given
		// to a P10 method; decryption exceptions propagate to the caller.
		String localKey = decStorePriKey(activity, certCode, doSign_pin);
		byte[] priKeyByte = StringUtils.base64Decode(localKey);
		PKCS8EncodedKeySpec kspri = new PKCS8EncodedKeySpec(priKeyByte);
		PrivateKey privateKey = kf.generatePrivate(kspri);
		Signature sig = Signature.getInstance(signAlgo, "MSSP");
		sig.initSign(privateKey);
		// The data is signed as UTF-8 bytes, so a verifier must encode the same string the same
		// way.
		sig.update(data.getBytes("utf-8"));
		return StringUtils.base64Encode(sig.sign());
	}

	/**
	 * 判断本地离线证书是否存在
	 *
	 * @return true 存在， false 不存在
	 */
	public boolean hasOfflineCert(Context activity, String cert_code, String cert_algorithm, String cert_usage) {

		// Any algorithm other than RSA is checked under the SM2 keys, and any usage other than
		// AUTH under the SIGN keys; a null algorithm or usage throws.
		if (cert_algorithm.equalsIgnoreCase("RSA")) {
			if (cert_usage.equalsIgnoreCase("AUTH")) {
				if (StringUtils.isEmpty(DeviceStore.getPlainInfo(activity, "CERT_OFFLINE_LOGIN_RSA" + cert_code))) {
					return false;
				} else {
					return true;
				}
			} else {
				if (StringUtils.isEmpty(DeviceStore.getPlainInfo(activity, "CERT_OFFLINE_SIGN_RSA" + cert_code))) {
					return false;
				} else {
					return true;
				}
			}
		} else {
			if (cert_usage.equalsIgnoreCase("AUTH")) {
				if (StringUtils.isEmpty(DeviceStore.getPlainInfo(activity, "CERT_OFFLINE_LOGIN_SM2" + cert_code))) {
					return false;
				} else {
					return true;
				}
			} else {
				if (StringUtils.isEmpty(DeviceStore.getPlainInfo(activity, "CERT_OFFLINE_SIGN_SM2" + cert_code))) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Encrypts a base64 value with SM4-CBC under a key derived from the base64 pin and stores the
	 * base64 ciphertext under alias. The parameter order is (pin, data, alias), unlike
	 * decStorePriKey's (alias, pin), and cipher exceptions are caught and printed here rather than
	 * thrown.
	 */
	private static void encStorePriKey(Context activity, String pin, String encData, String alias) {

		// This fixed IV must stay identical in decStorePriKey, or stored keys cannot be decrypted.
		byte[] arrB = new byte[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
		// SM4 key is the first half of the SHA256 digest of the pin
		byte[] oneTimeKey = CipherUtil.hash("SHA256", StringUtils.base64Decode(pin));
		// SHA-256 yields 32 bytes, so dkeySize is 16, the 128-bit key length SM4 uses.
		int dkeySize = (oneTimeKey.length) / 2;
		byte[] remakeKey = new byte[dkeySize];
		System.arraycopy(oneTimeKey, 0, remakeKey, 0, dkeySize);

		Cipher ca = null;
		try {
			ca = Cipher.getInstance("SM4/CBC/PKCS5Padding", "MSSP");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		SecretKeySpec ks = new SecretKeySpec(remakeKey, "SM4/CBC/PKCS5Padding");
		byte[] byteEnc = null;
		try {
			ca.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(arrB));
			byteEnc = ca.doFinal(StringUtils.base64Decode(encData));
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		String strEnc = StringUtils.base64Encode(byteEnc);
		DeviceStore.setPlainInfo(activity, alias, strEnc);
	}


	/**
	 * Reverses encStorePriKey: it derives the same 16-byte SM4 key from the base64 pin, decrypts
	 * the value stored under alias and returns the plaintext as base64. For keys stored by the P10
	 * methods, that plaintext is the PKCS#8 private key.
	 */
	private static String decStorePriKey(Context activity, String alias, String

			pin) throws Exception {

		byte[] arrB = new byte[]{15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5,

				4, 3, 2, 1, 0};

		byte[] oneTimeKey = CipherUtil.hash("SHA256", StringUtils.base64Decode(pin));

		int dkeySize = (oneTimeKey.length) / 2;

		byte[] remakeKey = new byte[dkeySize];

		System.arraycopy(oneTimeKey, 0, remakeKey, 0, dkeySize);

		String encData = DeviceStore.getPlainInfo(activity, alias);

		byte[] byteEnc = null;

		Cipher ca = null;

		try {

			ca = Cipher.getInstance("SM4/CBC/PKCS5Padding", "MSSP");

		} catch (Exception e) {

			e.printStackTrace();

		}

		try {

			// Exceptions from init or doFinal are rethrown, so genOfflineSign fails rather than
			// continuing without a key.
			ca.init(Cipher.DECRYPT_MODE, new SecretKeySpec(remakeKey, "SM4/CBC/PKCS5Padding"), new IvParameterSpec(arrB));

			byteEnc = ca.doFinal(StringUtils.base64Decode(encData));

		} catch (Exception e) {

			throw e;
		}

		return StringUtils.base64Encode(byteEnc);

	}

}
