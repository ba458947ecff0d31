package cn.org.bjca.signet.sdk;

import android.content.Context;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.org.bjca.signet.CertType;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.helper.params.ParamUserRef;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

/** The signet SDK's entry: the app id and service URL, and the accounts and certificates kept on this device. */
public class SignetSDKInstance {
	private static SignetSDKInstance instance;
	private static String appId;

	private SignetSDKInstance() {
	}

	/** Keeps the app id and the signing service URL, loads the configuration and registers the "MSSP" provider. */
	public static synchronized SignetSDKInstance getInstance(Context context, String appId, String serviceUrl) {
		// A null appId keeps the one stored before, so a later call may leave it out.
		if (appId != null) {
			SignetSDKInstance.appId = appId;
		}
		// The app id is written only once one is known, but serviceUrl is passed on every call,
		// even when null.
		if (SignetSDKInstance.appId != null) {
			DeviceStore.setCipherInfo(context, "KEY_APP_ID", SignetSDKInstance.appId);
		}
		DeviceStore.setPlainInfo(context, "KEY_SERV_URL", serviceUrl);
		// Configuration and engine are initialised on every call, not only the first.
		SignetConfig.init(context);
		WSecurityEnginePackage.init(context);
		return getInstance(SignetSDKInstance.appId);
	}

	/**
	 * appId is not read here; every call returns the one shared instance.
	 */
	public static synchronized SignetSDKInstance getInstance(String appId) {
		if (instance == null) {
			instance = new SignetSDKInstance();
		}
		return instance;
	}

	public static void setAppId(String appId) {
		SignetSDKInstance.appId = appId;
	}

	/** The certificates of the account: every one present for ALL_CERT, else the one asked for. */
	public Map<CertType, String> getUserCert(Context context, String msspID, CertType type) {
		Map<CertType, String> certs = new HashMap<CertType, String>();
		for (CertType t : CertType.values()) {
			// ALL_CERT is never looked up; it only selects every other type. Stored keys are the
			// type's name followed by the msspID.
			String cert = t == CertType.ALL_CERT ? "" : DeviceStore.getCipherInfo(context, t.name() + msspID);
			if (!StringUtils.isEmpty(cert) && (type == CertType.ALL_CERT || type == t)) {
				certs.put(t, cert);
			}
		}
		return certs;
	}

	/** The accounts registered on this device: msspID to name. */
	public Map<String, String> getUserList(Context context) {
		Map<String, String> users = new LinkedHashMap<String, String>();
		// Entries are separated by "&&", each a JSON ParamUserRef; entries that give null are
		// skipped, and a repeated msspID takes the later name but keeps its first position.
		for (String entry : DeviceStore.getCipherInfo(context, "KEY_USER_LIST").split("&&")) {
			ParamUserRef user = JSONUtils.JSON2Object(entry, ParamUserRef.class);
			if (user != null) {
				users.put(user.getMsspID(), user.getName());
			}
		}
		return users;
	}

	/** The subject of a Base64 DER certificate, by short attribute name (C, CN, UID, ...). */
	public Map<String, String> analyzeCert(String base64Cert) {
		// Only the first attribute of each RDN is read, and a repeated attribute name keeps its
		// last value.
		X500Name subject = Certificate.getInstance(StringUtils.base64Decode(base64Cert)).getSubject();
		Map<String, String> names = new HashMap<String, String>();
		for (RDN rdn : subject.getRDNs()) {
			names.put(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()), rdn.getFirst().getValue().toString());
		}
		return names;
	}
}
