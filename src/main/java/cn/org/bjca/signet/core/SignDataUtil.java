/*
 * Talks to the cooperative signing service. Each call posts a request to a path under m2/ through
 * HTTPUtils.postRequest and passes the typed response through checked, which turns any errCode
 * other than "0" into a SignetException carrying errMsg. The signing flows first compute the
 * device's half of each signature in clientPart, from the PIN-sealed key share and the certificate
 * that sigCalc reads from the cipher store, then post it so the service can finish the signature.
 * clientPart reads the static sigCalc, so it has to be set before any signing call.
 */
package cn.org.bjca.signet.core;

import cn.org.bjca.mssp.clientalg.util.ASymUtil;
import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.GetKeyStateRequest;
import cn.org.bjca.signet.helper.protocol.GetKeyStateResponse;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignDocuFinishRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitDataFinishRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitDataFinishResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The signing back-end of the sign tasks: each call goes to the signing service and every refusal
 * becomes a SignetException carrying the service's errMsg.
 */
public class SignDataUtil {
	/** Set up from the application context by SignetConfig.init. */
	public static Signet sigCalc;

	public static GetKeyStateResponse checkKeyState(String accessToken) throws SignetException {
		GetKeyStateRequest request = new GetKeyStateRequest();
		request.setAccessToken(accessToken);
		return checked(HTTPUtils.postRequest("m2/getuserkeystate", request, GetKeyStateResponse.class));
	}

	public static UserSignInitResponse getSignInitData(String accessToken, String signDataGroupId) throws SignetException {
		UserSignInitRequest request = new UserSignInitRequest();
		request.setAccessToken(accessToken);
		request.setVersion("2.0");
		request.setSignDataGroupId(signDataGroupId);
		return checked(HTTPUtils.postRequest("m2/signinit", request, UserSignInitResponse.class));
	}

	public static AddSignDataJobResponse getAddSignDataJob(String algoPolicy, String dataType, String signType, String memo,
			List<SignDataInfos> dataInfos, String accessToken) throws SignetException {
		// A plain map instead of a request bean; its keys name the request fields.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("accessToken", accessToken);
		request.put("algoPolicy", algoPolicy);
		request.put("dataType", dataType);
		request.put("signType", signType);
		request.put("memo", memo);
		request.put("signDataInfos", dataInfos);
		return checked(HTTPUtils.postRequest("m2/addsigndatajob", request, AddSignDataJobResponse.class));
	}

	public static UserGetSignDataResponse getSignData(String accessToken, String signJobId) throws SignetException {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("accessToken", accessToken);
		request.put("signDataJobID", signJobId);
		return checked(HTTPUtils.postRequest("m2/getsigndata", request, UserGetSignDataResponse.class));
	}

	/** Signs every item with the cooperative key and returns the items with the finished signatures. */
	public static List<SignDataInfos> signDataFinish(List<SignDataInfos> infos, String msspID, String dataType, String algoPolicy,
			String signType, String userPin, String signDataGroupId, String accessToken) throws SignetException {
		// Items are updated in place one by one, so the caller's list holds the client parts
		// before the request is sent; a failure on one item stops the loop with earlier items
		// already changed.
		for (SignDataInfos info : infos) {
			info.setSignature(clientPart(msspID, algoPolicy, dataType, signType, userPin, info.getData(), info.getSignParame()));
		}
		UserSignInitDataFinishRequest request = new UserSignInitDataFinishRequest();
		request.setAccessToken(accessToken);
		request.setVersion("2.0");
		request.setSignDataGroupId(signDataGroupId);
		request.setSignDataInfos(infos);
		UserSignInitDataFinishResponse response = checked(HTTPUtils.postRequest("m2/signdatafinish", request,
				UserSignInitDataFinishResponse.class));
		return new ArrayList<SignDataInfos>(response.getSignDataInfos());
	}

	/** Signs one job and returns its finished signature. */
	public static String signData(String msspID, String accessToken, String algoPolicy, String signDataJobID, String data,
			String userPin, String dataType, String signType) throws SignetException {
		// Only SM2 needs the service's per-job sign parameter, so RSA skips this getsigndata round
		// trip; signParame then stays null and clientPart does not read it.
		String signParame = isSm2(algoPolicy) ? getSignData(accessToken, signDataJobID).getSignParame() : null;
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("accessToken", accessToken);
		request.put("signDataJobID", signDataJobID);
		request.put("signature", clientPart(msspID, algoPolicy, dataType, signType, userPin, data, signParame));
		return checked(HTTPUtils.postRequest("m2/signdata", request, UserGetSignDataResponse.class)).getSignature();
	}

	/** Signs a document job with the RSA sign key and returns the finished signature. */
	public static String signDocu(String msspID, String docuId, String userPin, String accessToken, String signImg)
			throws SignetException {
		// The job's algorithm, data type, sign type and data come from the service, not from the
		// caller.
		UserGetSignDataResponse docu = getSignData(accessToken, docuId);
		UserSignDocuFinishRequest request = new UserSignDocuFinishRequest(accessToken);
		request.setTaskID(docuId);
		// The client part is sent here as raw bytes decoded from Base64, while signData sends the
		// Base64 string itself.
		request.setSignData(StringUtils.base64Decode(clientPart(msspID, docu.getAlgoPolicy(), docu.getDataType(),
				docu.getSignType(), userPin, docu.getData(), null)));
		return checked(HTTPUtils.postRequest("m2/signdocu", request, UserGetSignDataResponse.class)).getSignature();
	}

	/**
	 * The device's part of one signature, Base64: m^d1 for RSA, "r;s;t" for SM2. The key and
	 * certificate are those of the sign type (AUTH: login, else sign); CLEAR_DATA is hashed here,
	 * other data already is the hash.
	 */
	private static String clientPart(String msspID, String algoPolicy, String dataType, String signType, String userPin,
			String data, String signParame) throws SignetException {
		// Only sign type AUTH (any case) uses the login key and certificate; any other value, null
		// included, uses the sign ones.
		String usage = "AUTH".equalsIgnoreCase(signType) ? "LOGIN" : "SIGN";
		String algo = algoPolicy.toLowerCase(Locale.ROOT);
		boolean sm2 = isSm2(algoPolicy);
		try {
			// The share alias is, for example, KEY_SIGN_SM2 + msspID; a wrong PIN raises no error
			// here and only yields a different share.
			byte[] clientSecret = sigCalc.regainClientSecret(userPin, "KEY_" + usage + (sm2 ? "_SM2" : "_RSA") + msspID);
			// The certificate alias, for example SM2_SIGN_CERT + msspID, matches the names
			// localHasCert checks; a missing one reads as "" and fails to parse, and an
			// unregistered "MSSP" provider makes getInstance throw.
			PublicKey publicKey = CertificateFactory.getInstance("X.509", "MSSP").generateCertificate(new ByteArrayInputStream(
					StringUtils.base64Decode(sigCalc.getProperty((sm2 ? "SM2_" : "RSA_") + usage + "_CERT" + msspID)))).getPublicKey();
			byte[] hash = StringUtils.base64Decode(data);
			if (sm2) {
				// CLEAR_DATA is hashed here together with the public key; any other data type is
				// taken as the digest already.
				if ("CLEAR_DATA".equalsIgnoreCase(dataType)) {
					hash = SEMSM2Util.sm3ForSM2(publicKey, hash);
				}
				byte[][] rst = SEMSM2Util.semsign2(StringUtils.base64Decode(signParame), clientSecret, hash);
				return StringUtils.base64Encode(rst[0]) + ";" + StringUtils.base64Encode(rst[1]) + ";" + StringUtils.base64Encode(rst[2]);
			}
			// SHA-1 only when the policy names sha1, else SHA-256, so "SHA1withRSA" gives SHA1 and
			// "RSA" gives SHA256.
			String alg = algo.contains("sha1") ? "SHA1" : "SHA256";
			if ("CLEAR_DATA".equalsIgnoreCase(dataType)) {
				hash = CipherUtil.hash(alg, hash);
			}
			return StringUtils.base64Encode(ASymUtil.semSign(alg + "withRSA", clientSecret, publicKey.getEncoded(), hash));
		} catch (Exception e) {
			// Any exception in the key, certificate or signing steps becomes a SignetException
			// that keeps only the cause's message.
			throw new SignetException(e.getMessage());
		}
	}

	private static boolean isSm2(String algoPolicy) {
		// A case-insensitive substring test, so "SM2" and "SM3withSM2" both count; a null policy
		// throws NullPointerException.
		return algoPolicy.toLowerCase(Locale.ROOT).contains("sm2");
	}

	private static <T extends MSSPResponseBase> T checked(T response) throws SignetException {
		// Only the exact string "0" passes; "00", "" or null throw.
		if (!"0".equals(response.getErrCode())) {
			throw new SignetException(response.getErrMsg());
		}
		return response;
	}
}
