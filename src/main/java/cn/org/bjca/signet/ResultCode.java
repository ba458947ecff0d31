/*
 * Defines the string result codes for the signing operations, "0000" for success and "E00xx"
 * values for failures, most followed by a *_MSG constant holding that outcome's Chinese text.
 * Because these are Strings rather than ints like the request codes, they must be compared with
 * equals, not ==.
 */
package cn.org.bjca.signet;

/**
 * 交易结果码
 */
public class ResultCode {
	/** 公共 */

	/**
	 * 服务成功
	 */
	public static final String SERVICE_SUCCESS = "0000";

	/**
	 * Each *_MSG constant pairs with the code constant defined just above it.
	 */
	public static final String SERVICE_SUCCESS_MSG = "操作成功";
	
	/**
	 * Code and text for a required parameter that is empty, numbered E0010 outside the E0001 to
	 * E0009 run.
	 */
	public static final String SERVICE_PARAM_NULL_ERROR = "E0010";
	public static final String SERVICE_PARAM_NULL_ERROR_MSG = "参数不能为空";

	/**
	 * 签名错误
	 */
	public static final String SERVICE_SIGN_ERROR = "E0001";

	public static final String SERVICE_SIGN_ERROR_MSG = "签名错误";

	/**
	 * 未注册，请注册
	 */
	public static final String SERVICE_NO_CERT = "E0003";

	public static final String SERVICE_NO_CERT_MSG = "您尚未注册";

	/**
	 * 注册错误
	 */
	public static final String SERVICE_REG_ERROR = "E0004";

	public static final String SERVICE_REG_ERR_MSG = "证书生成失败";

	/**
	 * 签名设置错误
	 */
	public static final String SERVICE_SET_SIGN_ERROR = "E0005";

	public static final String SERVICE_SET_SIGN_ERROR_MSG = "签名设置失败";

	/**
	 * 用户取消操作
	 */
	public static final String SERVICE_OPER_CANCEL = "E0006";

	public static final String SERVICE_OPER_CANCEL_MSG = "用户取消操作";

	/**
	 * 二维码扫描错误
	 */
	public static final String SERVICE_QRCODE_ERROR = "E0007";

	public static final String SERVICE_QRCODE_ERROR_MSG = "二维码格式错误";

	/**
	 * 二维码权限错误
	 */
	public static final String SERVICE_QRCODE_PERMISSION_ERROR = "E0008";

	public static final String SERVICE_QRCODE_PERMISSION_ERROR_MSG = "二维码权限错误";

	/**
	 * 加盖企业印章错误
	 */
	public static final String SERVICE_ENTER_SEAL_ERROR = "E0007";

	/**
	 * 设备不支持指纹功能
	 */
	public static final String SERVICE_FINGER_DEVICE_FAIL = "E0009";

	public static final String SERVICE_FINGER_DEVICE_FAIL_MSG = "设备不支持指纹功能";

	/**
	 * 指纹设置失败
	 */
	public static final String SERVICE_FINGER_SET_FAIL = "指纹设置失败";

	public static final String SERVICE_FINGER_SET_FAIL_MSG = "指纹设置失败";

	/**
	 * 指纹设置成功
	 */
	public static final String SERVICE_FINGER_SET_SUCCESS_MSG = "指纹设置成功";

	/**
	 * 指纹取消成功
	 */
	public static final String SERVICE_FINGER_CANCEL_SUCCESS_MSG = "指纹取消成功";
	/**
	 * 证书申请错误
	 */
	public static final String SERVICE_REQ_OFFLINE_CERT_ERROR = "E0008";

}
