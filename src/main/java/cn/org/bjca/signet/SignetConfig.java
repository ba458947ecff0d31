/*
 * Keeps process-wide configuration in two static maps: errorMap turns error numbers into Chinese
 * descriptions, and configMap turns keys into bundled page URLs, relative service paths and
 * JavaScript callback names. Both maps stay empty until init fills them, so init must run before
 * any lookup. Both lookup methods fall back to returning the key itself when it has no entry.
 */
package cn.org.bjca.signet;

import android.content.Context;

import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.core.Signet;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;

import java.util.HashMap;
import java.util.Map;

public class SignetConfig {
	/**
	 * Keyed by the decimal string of an error number, e.g. "2003"; SignetException reads it
	 * through getSignetErrorInfo.
	 */
	public static final Map<String, String> errorMap = new HashMap<String, String>();

	public static final String MSSP_OLDUSER_URL = "MSSP_OLDUSER_URL";
	public static final String MSSP_ACTIVE_URL = "MSSP_ACTIVE_URL";
	public static final String MSSP_ENTERPRISE_URL = "MSSP_ENTERPRISE_URL";
	public static final String MSSP_ACTIVE_PAGE_PIN = "MSSP_ACTIVE_PAGE_PIN";
	public static final String MSSP_ACTIVE_PAGE_NO_PIN = "MSSP_ACTIVE_PAGE_NO_PIN";
	public static final String MSSP_INPUT_PHONE_PAGE = "MSSP_INPUT_PHONE_PAGE";
	public static final String MSSP_ACTIVE_PAGE = "MSSP_ACTIVE_PAGE";
	public static final String MSSP_CONFIRM_ID_PAGE = "MSSP_CONFIRM_ID_PAGE";
	public static final String MSSP_ENTERPRISE_SEAL = "MSSP_ENTERPRISE_SEAL";
	public static final String MSSP_ENTERPRISE_SEAL_IMAGE = "MSSP_ENTERPRISE_SEAL_IMAGE";

	public static final String MSSP_SIGN_SETTING_PAGE = "MSSP_SIGN_SETTING_PAGE";
	public static final String SERVICE_URL = "SERVICE_URL";

	public static Map<String, String> configMap = new HashMap<String, String>();

	/**
	 * Returns true only when the trust certificate was read and applied; the maps, SERVICE_URL and
	 * SignDataUtil.sigCalc are already set even when it returns false. A repeated call re-puts the
	 * same keys and creates a new Signet.
	 */
	public static boolean init(Context context) {
		initErrCode(errorMap);
		initConfigMap(configMap);
		String serverURL = DeviceStore.getPlainInfo(context, "KEY_SERV_URL");
		configMap.put(SERVICE_URL, serverURL);
		// Passing the application context keeps this static field from holding a shorter-lived
		// context such as an Activity.
		SignDataUtil.sigCalc = new Signet(context.getApplicationContext());

		// Any exception while reading or setting the certificate is swallowed and shows up only as
		// the false return.
		try {
			HTTPUtils.setTrustCert(AndroidUtils.getTrustCert(context));
			return true;
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Only codes 2001 to 2010 are present; any other number, such as the 2998 that SignetException
	 * uses, is returned unchanged by getSignetErrorInfo.
	 */
	private static void initErrCode(final Map<String, String> errorMap) {
		errorMap.put("2001", "实例化异常");
		errorMap.put("2002", "客户端计算错误");
		errorMap.put("2003", "参数错误");
		errorMap.put("2004", "获取设备信息错误");
		errorMap.put("2005", "证书错误");
		errorMap.put("2006", "页面JS调用原生库异常");
		errorMap.put("2007", "用户激活错误");
		errorMap.put("2008", "证书申请错误");
		errorMap.put("2009", "读取证书错误");
		errorMap.put("2010", "证书解析错误");
	}

	private static void initConfigMap(final Map<String, String> configMap) {
		configMap.put(MSSP_OLDUSER_URL, "file:///android_asset/MsspClient/olduser.html");
		configMap.put("MSSP_INDEX_URL", "file:///android_asset/MsspClient/index.html#/");
		configMap.put(MSSP_ENTERPRISE_URL, "file:///android_asset/MsspClient/olduseren.html");
		configMap.put(MSSP_ACTIVE_PAGE_PIN, "file:///android_asset/MsspClient/active_pin.html");
		configMap.put(MSSP_ACTIVE_PAGE_NO_PIN, "file:///android_asset/MsspClient/active_nopin.html");
		configMap.put(MSSP_INPUT_PHONE_PAGE, "file:///android_asset/MsspClient/inputPhoneNum.html");
		configMap.put(MSSP_SIGN_SETTING_PAGE, "file:///android_asset/MsspClient/signSetting.html");
		configMap.put(MSSP_CONFIRM_ID_PAGE, "file:///android_asset/MsspClient/confirmID.html");

		configMap.put("USERREG", "m/userreg");
		configMap.put("USERACTIVE", "m/useractive");
		configMap.put("USERREQCERT", "m/reqcert");
		configMap.put("USERREACTIVE", "m/reactive");
		configMap.put("GETDOCULIST", "m/getdoculist");
		configMap.put("GETDEVICELIST", "m/getdevicelist");
		configMap.put("GETDOCUNUMBER", "m/welcome");

		configMap.put("INITMETHOD", "initMethod");
		configMap.put("REGIESTCALLBACK", "userRegiestCallBack");
		configMap.put("ACTIVECALLBACK", "userActiveCallBack");
		configMap.put("REQCERTCALLBACK", "userRequestCertCallBack");
		configMap.put("REACTIVECALLBACK", "userReActiveCallBack");
		configMap.put("GETDEVICELISTCALLBACK", "userGetDeviceListCallBack");
		configMap.put("GETUSERBASEINFOCALLBACK", "getUserBaseInfoCallBack");
		configMap.put("GETUSERDEVINFOCALLBACK", "getUserDevInfoCallBack");
		configMap.put("USERENCPINCALLBACK", "userEncPinCallBack");

		configMap.put("SCANACTIVECALLBACK", "scanActiveCallBack");
		configMap.put("REVERTSCREENCALLBACK", "revertScreenCallBack");
	}

	/**
	 * For example, "2003" yields "参数错误", while "2011" yields "2011".
	 */
	public static String getSignetErrorInfo(final String key) {
		if (errorMap != null) {
			String value = errorMap.get(key);
			if (value != null) {
				return value;
			}
		}
		return key;
	}

	/**
	 * An unknown key comes back as itself, e.g. "MSSP_ACTIVE_URL" returns "MSSP_ACTIVE_URL"
	 * because initConfigMap never stores that key.
	 */
	public static String getSignetConfigInfo(final String key) {
		if (configMap != null) {
			String value = configMap.get(key);
			if (value != null) {
				return value;
			}
		}
		return key;
	}

}
