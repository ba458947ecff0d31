package cn.org.bjca.signet.core;

import android.content.Context;

import cn.org.bjca.mssp.clientalg.util.ASymUtil;
import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.EncodeUtil;
import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.mssp.clientalg.util.SymKeyUtil;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.DeviceInfo;
import cn.org.bjca.signet.helper.utils.DeviceInfoUtils;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the cooperative keys (RSA: d = d1 + d2 mod phi(n); SM2: (1+d)^-1 = d1*d2 mod n).
 * A share is kept in the cipher store under its alias, sealed under the PIN as Base64(salt || AES-CTR(share));
 * an SM2 share also holds k1 after a ";".
 */
public class Signet {
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final BigInteger N = SM2.getN();

	private final Context context;
	private BigInteger k1;

	public Signet(Context ctx) {
		this.context = ctx;
	}

	public String getProperty(String key) {
		return DeviceStore.getCipherInfo(context, key);
	}

	public void setProperty(String key, String value) {
		DeviceStore.setCipherInfo(context, key, value);
	}

	public String generateRandom(int nBytes) {
		return EncodeUtil.base64Encode(SymKeyUtil.GenRandomKey(nBytes));
	}

	/** Q1 = k1*G, Base64, for k1 from random; k1 is kept for the next SM2 generateClientKey. */
	public String calculateG(String random) {
		// Maps the random into 1..n-1, so k1 is never 0, e.g. a value of n-1 becomes 1.
		k1 = new BigInteger(1, EncodeUtil.base64Decode(random)).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
		// k1 lives only in this object. generateClientKey for SM2 must follow on the same
		// instance.
		return EncodeUtil.base64Encode(SEMSM2Util.calckG(EncodeUtil.bigInteger2ByteArray(k1)));
	}

	/** Draws d1 and stores it sealed under the PIN; returns d1 (RSA) or P1 = d1^-1*G (SM2) bound to authStr (see bind). */
	public String generateClientKey(String keyAlias, String authStr, String pin, String algo) {
		if (algo.equalsIgnoreCase("sm2")) {
			// d1 is in 1..n-1 and n is prime, so modInverse below always exists.
			BigInteger d1 = new BigInteger(1, SymKeyUtil.GenRandomKey(32)).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
			// Stored as sealed d1 ";" sealed k1. Readers take the first part as d1.
			setProperty(keyAlias, seal(pin, EncodeUtil.bigInteger2ByteArray(d1)) + ";" + seal(pin, EncodeUtil.bigInteger2ByteArray(k1)));
			// An uncompressed point, 65 bytes: 04, then x, then y.
			return bind(authStr, SM2.getG().multiply(d1.modInverse(N)).getEncoded(false));
		}
		// The RSA share is 256 random bytes (2048 bits), sealed as is.
		byte[] d1 = SymKeyUtil.GenRandomKey(256);
		setProperty(keyAlias, seal(pin, d1));
		return bind(authStr, d1);
	}

	/** Base64(iv || AES-GCM(value)) under the key SHA-256(authStr): only who knows authStr (the SMS code) reads value. */
	private static String bind(String authStr, byte[] value) {
		try {
			byte[] iv = SymKeyUtil.GenRandomKey(12);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			// SHA-256 gives a 32-byte AES-256 key. String.valueOf turns a null authStr into "null"
			// instead of throwing.
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherUtil.hash("SHA256", String.valueOf(authStr).getBytes(StandardCharsets.UTF_8)), "AES"),
					new GCMParameterSpec(128, iv));
			// Same layout as the cipher store: a 12-byte IV, then ciphertext with a 16-byte tag.
			return EncodeUtil.base64Encode(Arrays.concatenate(iv, c.doFinal(value)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Finishes the service's half signature over tbsData (Base64 DER): RSA multiplies m^d1 by serverSign (m^d2)
	 * and checks the result with serverPubKey; SM2 takes serverSign "r;s2;s3" to s = d1*k1*s2 + d1*s3 - r.
	 * Returns the signature value for GenerateP10, Base64.
	 */
	public String clientSign(String keyAlias, String pin, String signAlg, String dataType, String tbsData,
			String serverSign, String serverPubKey) throws Exception {
		// An RSA entry has no ";", so only sealed[0] exists and is used.
		String[] sealed = getProperty(keyAlias).split(";");
		byte[] tbs = EncodeUtil.base64Decode(tbsData);
		if (signAlg.equalsIgnoreCase("sm2")) {
			BigInteger d1 = new BigInteger(1, unseal(pin, sealed[0]));
			BigInteger k = new BigInteger(1, unseal(pin, sealed[1]));
			String[] part = serverSign.split(";");
			BigInteger r = new BigInteger(1, EncodeUtil.base64Decode(part[0]));
			// All parts are read as unsigned big-endian integers, and the result is reduced mod n.
			BigInteger s = d1.multiply(k).multiply(new BigInteger(1, EncodeUtil.base64Decode(part[1])))
					.add(d1.multiply(new BigInteger(1, EncodeUtil.base64Decode(part[2])))).subtract(r).mod(N);
			// A DER SEQUENCE of r and s, the usual encoding of an SM2 signature value.
			return EncodeUtil.base64Encode(new DERSequence(new ASN1Integer[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded());
		}
		byte[] pub = EncodeUtil.base64Decode(serverPubKey);
		// The hash name is the part before "with", e.g. SHA256withRSA gives SHA256. A name without
		// "with" throws StringIndexOutOfBoundsException.
		String hashAlg = signAlg.substring(0, signAlg.toLowerCase(Locale.ROOT).indexOf("with"));
		byte[] part = ASymUtil.semSign(signAlg, unseal(pin, sealed[0]), pub, CipherUtil.hash(hashAlg, tbs));
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub));
		BigInteger n = key.getModulus();
		// Left-padded to the modulus length, e.g. 256 bytes for a 2048-bit n, as an RSA signature
		// value must be.
		byte[] sign = EncodeUtil.bigInteger2ByteArray(new BigInteger(1, part)
				.multiply(new BigInteger(1, EncodeUtil.base64Decode(serverSign))).mod(n), (n.bitLength() + 7) / 8);
		Signature check = Signature.getInstance(signAlg);
		check.initVerify(key);
		check.update(tbs);
		// Checked before returning, so a wrong share or server half never reaches GenerateP10.
		if (!check.verify(sign)) {
			throw new SignatureException("cooperative signature does not verify");
		}
		return EncodeUtil.base64Encode(sign);
	}

	/** The PKCS#10 request (Base64) from the TBS request and the signature value, both Base64. */
	public String GenerateP10(String signAlg, String tbsCertReq, String signValue) throws Exception {
		return EncodeUtil.base64Encode(new CertificationRequest(
				CertificationRequestInfo.getInstance(EncodeUtil.base64Decode(tbsCertReq)),
				new DefaultSignatureAlgorithmIdentifierFinder().find(signAlg.equalsIgnoreCase("sm2") ? "SM3withSM2" : signAlg),
				new DERBitString(EncodeUtil.base64Decode(signValue))).getEncoded());
	}

	public DeviceInfo getDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		// The suffix is part of the device identity sent, so changing it changes what the service
		// sees for every device.
		info.setImei(DeviceInfoUtils.getDeviceId(context) + "YWQ_SDK");
		info.setImsi(DeviceInfoUtils.getMobile(context));
		info.setOsVersion(DeviceInfoUtils.getOSVersion());
		info.setDeviceName(DeviceInfoUtils.getName());
		info.setWifiSSID("");
		info.setAppVersion("YWQ_SDK");
		return info;
	}

	/** The client share (d1) stored under keyTag, unsealed with the PIN; a wrong PIN gives a wrong share. */
	public byte[] regainClientSecret(String pin, String keyTag) {
		// Only the first ";" part, which for SM2 leaves k1 out.
		return unseal(pin, getProperty(keyTag).split(";")[0]);
	}

	private static String seal(String pin, byte[] share) {
		// The 16-byte salt also serves as the CTR IV, one AES block.
		byte[] salt = SymKeyUtil.GenRandomKey(16);
		return EncodeUtil.base64Encode(Arrays.concatenate(salt, ctr(pin, salt, share)));
	}

	private static byte[] unseal(String pin, String sealed) {
		byte[] all = EncodeUtil.base64Decode(sealed);
		// The first 16 bytes are the salt and the rest is the share. Since CTR is its own inverse,
		// unseal is the same ctr call as seal.
		return ctr(pin, Arrays.copyOfRange(all, 0, 16), Arrays.copyOfRange(all, 16, all.length));
	}

	private static byte[] ctr(String pin, byte[] salt, byte[] data) {
		// The key is the first 16 bytes of SHA-256(salt || PIN in UTF-8), used as AES-128.
		byte[] key = CipherUtil.hash("SHA256", Arrays.concatenate(salt, pin.getBytes(StandardCharsets.UTF_8)));
		StreamCipher c = SICBlockCipher.newInstance(AESEngine.newInstance());
		c.init(true, new ParametersWithIV(new KeyParameter(key, 0, 16), salt));
		byte[] out = new byte[data.length];
		c.processBytes(data, 0, data.length, out, 0);
		return out;
	}
}
