/*
 * Signs data offline with a key kept on the device, checks the new signature against the stored
 * certificate, caches the result as a JSON file and returns it to the calling Activity.
 * doInBackground picks the key id, builds the hash, signs through CertUtils, verifies, and writes
 * the cache file. SM2 signatures are checked through SEMSM2Util; RSA signatures are checked by
 * recovering the padded block and comparing it with one built by packDigestInfo and
 * pkcs1EncodingForSign. The fields cert, hashData, signature and errMsg carry the results into
 * onPostExecute.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import cn.org.bjca.mssp.clientalg.util.ByteArrayUtil;
import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.EncodeUtil;
import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.mssp.msspjce.jcajce.provider.asymmetric.util.SM2Util;
import cn.org.bjca.signet.BJCASignetInfo;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.bean.OfflineSignStoreBean;
import cn.org.bjca.signet.helper.utils.CertUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

public class OfflineSignTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private String msspID;
	private String algoPolicy;
	private String signType;
	private String dataType;
	private String text;
	private String hashPolicy;
	private String hashData;
	private String signature;
	private String cert;

	private String userPin;
	private String keyId;
	private ProgressDialog pDialog;
	private String errMsg;

	private OfflineSignTask() {

	}

	public OfflineSignTask(Context context, String msspID, String algoPolicy,
			String hashPolicy, String signType, String dataType, String text,
			String userPin) {
		this.context = context;
		this.msspID = msspID;
		this.algoPolicy = algoPolicy;
		this.signType = signType;
		this.dataType = dataType;
		this.text = text;
		this.hashPolicy = hashPolicy;
		this.userPin = userPin;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Any algoPolicy other than RSA (case ignored) is treated as SM2, and any signType other
		// than AUTH selects the signing key; for example, RSA with AUTH gives
		// KEY_OFFLINE_LOGIN_RSA followed by msspID.
		if (algoPolicy.equalsIgnoreCase("RSA")) {
			if (signType.equalsIgnoreCase("AUTH")) {
				keyId = "KEY_OFFLINE_LOGIN_RSA" + msspID;
			} else {
				keyId = "KEY_OFFLINE_SIGN_RSA" + msspID;
			}
		} else {
			if (signType.equalsIgnoreCase("AUTH")) {
				keyId = "KEY_OFFLINE_LOGIN_SM2" + msspID;
			} else {
				keyId = "KEY_OFFLINE_SIGN_SM2" + msspID;
			}
		}

		boolean ret = false;
		// The certificate is stored under the same id with KEY_OFFLINE replaced by CERT_OFFLINE,
		// so KEY_OFFLINE_SIGN_SM2 plus msspID reads CERT_OFFLINE_SIGN_SM2 plus msspID; it is held
		// base64-encoded and parsed through the MSSP provider.
		cert = DeviceStore.getCipherInfo(context,
				keyId.replace("KEY_OFFLINE", "CERT_OFFLINE"));

		Certificate certificate = null;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X509",
					"MSSP");
			certificate = factory.generateCertificate(new ByteArrayInputStream(
					StringUtils.base64Decode(cert)));
		} catch (CertificateException e) {
			e.printStackTrace();
			errMsg = e.getMessage();
			return false;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			errMsg = e.getMessage();
			return false;
		}
		// With dataType HASH the text is taken as an already base64-encoded hash and is not hashed
		// again.
		if (dataType.equalsIgnoreCase("HASH")) {

			hashData = text;
		} else {
			try {
				// SM3 hashing also takes the point of the certificate's public key, so the digest
				// depends on the signer's key as well as the text; other policies are plain
				// digests of the UTF-8 text.
				if (hashPolicy.equalsIgnoreCase("SM3")) {
					PublicKey k = certificate.getPublicKey();
					hashData = StringUtils
							.base64Encode(SM2Util.SM3ForSignature(
									text.getBytes("utf-8"),
									SEMSM2Util.getPoint(k)));
				} else {
					hashData = StringUtils.base64Encode(CipherUtil.hash(
							hashPolicy, text.getBytes("utf-8")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = e.getMessage();
				return false;
			}
		}

		try {
			// The signer is given the original text rather than hashData; the hash computed above
			// is used here to check the returned signature and is then cached and returned with
			// it.
			signature = CertUtils.genOfflineSign(context, text, algoPolicy,
					hashPolicy, signType, userPin, keyId);

			if (keyId.contains("SM2")) {
				byte[] signData = StringUtils.base64Decode(signature);
				ret = SEMSM2Util.verify(certificate.getPublicKey(), signData,StringUtils.base64Decode(hashData));
				if (!ret) {
					errMsg = "verify error";
					return false;
				}
			} else if (keyId.contains("RSA")) {
				PublicKey k = certificate.getPublicKey();

				RSAPublicKey rk = (RSAPublicKey) k;
				BigInteger n = rk.getModulus();
				BigInteger sm = EncodeUtil.byteArray2BigInteger(StringUtils
						.base64Decode(signature));
				BigInteger e = BigInteger.valueOf(65537);

				// Raising the signature modulo n recovers the padded block that was signed, so a
				// matching signature gives back exactly the bytes that pkcs1EncodingForSign builds
				// below.
				BigInteger rs = sm.modPow(e, n);
				// The recovered value is padded to the modulus length less its leading zero byte,
				// for example 255 bytes for a 2048-bit key, as the padded reference below is.
				byte[] data = EncodeUtil
						.bigInteger2ByteArray(rs, (n.bitLength() + 7) / 8 - 1);

				byte[] hash = StringUtils.base64Decode(hashData);
				// 恢复出计算机哈希数字信封
				byte[] comhashdin = packDigestInfo(hashPolicy, hash);
				// 填充后的hash数字信封
				byte[] pkcs1EncodingForSign = pkcs1EncodingForSign(comhashdin,
						n.bitLength());
				if (!ByteArrayUtil.equalValue(data, pkcs1EncodingForSign)) {
					errMsg = "verify error";
					return false;
				}
			}
		} catch (Exception e) {
			signature = "";

			e.printStackTrace();
			errMsg = e.getMessage();
			return false;
		}

		// 写入离线签名缓存文件
		OfflineSignStoreBean bean = new OfflineSignStoreBean();
		bean.setAlgoPolicy(algoPolicy);
		bean.setHash(hashData);
		bean.setHashPolicy(hashPolicy);
		bean.setSignatrue(signature);
		bean.setSignCert(cert);
		bean.setSignDate((new Date()).getTime());

		String appId = DeviceStore.getCipherInfo(context,
				"KEY_APP_ID");
		String beanJson = JSONUtils.Object2JSON(bean);
		// The file goes under the offline cache folder on external storage, in subfolders for the
		// app id and the first nine characters of msspID, and is named by the sign time in
		// milliseconds. msspID must be at least nine characters long, since this substring is
		// outside any try block. The folders must already exist, because createNewFile does not
		// create parents and its IOException fails the task.
		File f = new File(new StringBuilder(Environment
				.getExternalStorageDirectory().getAbsolutePath())
				.append(BJCASignetInfo.ParamConst.OFFLINE_SIGN_CACHE_FOLDER)
				.append("/").append(appId).append("/")
				.append(msspID.substring(0, 9)).append("/")
				.append(bean.getSignDate()).append(".txt").toString());
		try {
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(beanJson.getBytes("utf-8"));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = e.getMessage();
			return false;
		}

		return true;
	}

	/**
	 * The context must be an Activity; both outcomes finish it with RESQ_REQ_OFFLINE_SINGLESIGN as
	 * the result code, and only success carries the certificate, hash, signature and text.
	 */
	protected void onPostExecute(Boolean ret) {
		DialogUtils.closeProcessDialog(pDialog);

		if (ret) {
			Intent data = new Intent();
			data.putExtra("OFFLINE_USER_CERT", cert);
			data.putExtra("OFFLINE_HASH_POLICY", hashPolicy);
			data.putExtra("OFFLINE_HASH_DATA", hashData);
			data.putExtra("OFFLINE_SIGNATURE", signature);
			data.putExtra("OFFLINE_TEXT", text);

			data.putExtra("resultCode", "0000");
			data.putExtra("errMsg", "操作成功");
			data.putExtra("requestCode", RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
			((Activity) context).setResult(RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN, data);
			((Activity) context).finish();
		} else {
			Intent data = new Intent();

			data.putExtra("resultCode", "E0001");
			data.putExtra("errMsg", errMsg);
			data.putExtra("requestCode", RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
			((Activity) context).setResult(RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN, data);
			((Activity) context).finish();
		}
		super.onPostExecute(ret);
	}

	/**
	 * Wraps a raw digest in a fixed algorithm prefix: a 20-byte sha1 digest gets a 15-byte prefix
	 * for 35 bytes, and a 32-byte sha256 digest gets a 19-byte prefix for 51 bytes. Input already
	 * of the wrapped length is returned as is; any other length or algorithm throws, which fails
	 * the task through the caller's catch.
	 */
	private byte[] packDigestInfo(String hashAlg, byte[] hashData) {
		byte[] digestInfo = null;
		byte[] t = null;
		if (hashAlg.equalsIgnoreCase("sha1")) {
			if (hashData.length == 20) {
				t = EncodeUtil.bigInteger2ByteArray(new BigInteger(
						"3021300906052b0e03021a05000414", 16));
				digestInfo = new byte[15 + 20];
				System.arraycopy(t, 0, digestInfo, 0, 15);
				System.arraycopy(hashData, 0, digestInfo, 15, 20);
			} else if (hashData.length == 15 + 20) {
				digestInfo = hashData;
			} else {
				throw new RuntimeException("hash length error,length="
						+ hashData.length);
			}
			return digestInfo;
		} else if (hashAlg.equalsIgnoreCase("sha256")) {
			if (hashData.length == 32) {
				t = EncodeUtil.bigInteger2ByteArray(new BigInteger(
						"3031300d060960864801650304020105000420", 16));
				digestInfo = new byte[19 + 32];
				System.arraycopy(t, 0, digestInfo, 0, 19);
				System.arraycopy(hashData, 0, digestInfo, 19, 32);
			} else if (hashData.length == 19 + 32) {
				digestInfo = hashData;
			} else {
				throw new RuntimeException("hash length error,length="
						+ hashData.length);
			}
			return digestInfo;
		} else {
			throw new RuntimeException("hash alg not support");
		}
	}

	/**
	 * Builds 01, a run of FF, 00, then the data, filling the modulus length less one byte. For a
	 * 2048-bit key and a 51-byte sha256 input, nlen is 255 and plen is 204, giving one 0x01, 202
	 * bytes of 0xff, one 0x00 and the 51 data bytes.
	 */
	private byte[] pkcs1EncodingForSign(byte[] inData, int n_bitlen) {
		int nlen = (n_bitlen + 7) / 8 - 1; // for pkcs #1 padding ,最高字节为0,不计入长度
		byte[] pData = null;
		int ilen = inData.length;
		int plen = 0;
		plen = nlen - ilen;
		if (plen <= 0) {
			throw new RuntimeException("input data to padding too long,keysize="
					+ nlen + " , datalen=" + ilen);
		}

		byte[] padding = new byte[plen];
		Arrays.fill(padding, (byte) 0xff);
		// padding[0]为0x01, padding[plen-1]为0
		padding[0] = 0x01;
		padding[plen - 1] = 0x00;

		pData = new byte[plen + ilen];
		System.arraycopy(padding, 0, pData, 0, plen);
		System.arraycopy(inData, 0, pData, plen, ilen);

		return pData;
	}

}
