/*
 * String keys shared by the SDK's screens and callers for intent extras and result fields. Extras
 * are looked up by value, so a constant's name can change freely but changing a value breaks both
 * sender and receiver. Some keys are reused across roles, such as the two constants holding
 * requestCode.
 */
package cn.org.bjca.signet.sdk;

public class MSSPConst
{

  /**
   * Distinct from MSSP_ID below; the values differ, so the two keys never match each other.
   */
  public static final String SIGNET_MSSP_ID = "msspID";
  public static final String MSSP_ID = "mssp_id";
  /**
   * Has the same value as SIGNET_REQUEST.
   */
  public static final String SIGNET_REQUEST_CODE = "requestCode";
  public static final String SIGNET_RESULT_CODE = "resultCode";
  public static final String SIGNET_RESULT_MSG = "errMsg";
  public static final String SIGNET_SIGNID = "signId";
  public static final String SIGNET_CERT = "cert";
  public static final String SIGNET_USERPIN = "userPin";
  public static final String SIGNET_SIGNDATA = "signData";
  /**
   * MessageControler logs with the literal "SignetLog", so changing this value does not change
   * that log tag.
   */
  public static final String TAG = "SignetLog";
  public static final String SIGNET_SIGNDATAS = "signDatas";
  public static final String USER_NAME = "USER_NAME";
  public static final String SIGN_PINCODE = "SIGN_PINCODE";
  public static final String IMAGE_ID = "IMAGE_ID";
  /**
   * QRScanActivity returns the scanned payload under this key with result 302.
   */
  public static final String SIGN_JOB_ID = "SIGN_JOB_ID";
  public static final String SIGN_GROUP_ID = "SIGN_GROUP_ID";

  // 签名参数(数据签名、文档签名、群签名)
  public static final String APP_ID = "APP_ID";
  public static final String ENTERPRISE_NUMBER = "ENTERPRISE_NUMBER";
  public static final String ID_CARD_TYPE = "ID_CARD_TYPE";
  public static final String ID_CARD_NUMBER = "ID_CARD_NUMBER";
  public static final String OFFLINE_SIGN_POLICY = "OFFLINE_SIGN_POLICY";
  public static final String OFFLINE_HASH_POLICY = "OFFLINE_HASH_POLICY";
  public static final String OFFLINE_HASH_DATA = "OFFLINE_HASH_DATA";
  public static final String OFFLINE_SIGN_TYPE = "OFFLINE_SIGN_TYPE";
  public static final String OFFLINE_SIGNATURE = "OFFLINE_SIGNATURE";
  public static final String OFFLINE_TEXT = "OFFLINE_TEXT";
  public static final String OFFLINE_USER_CERT = "OFFLINE_USER_CERT";
  public static final String DOCU_ID = "DOCU_ID";
  public static final String DOCU_IMAGE = "DOCU_IMAGE";
  public static final String OFFLINE_DATA_TYPE = "OFFLINE_DATA_TYPE";
  public static final String ANONYMOUS_USER_ID = "ANONYMOUS_USER_ID";
  public static final String ANONYMOUS_USER_TYPE = "ANONYMOUS_USER_TYPE";
  public static final String ANONYMOUS_USER_AUTH_CODE = "ANONYMOUS_USER_AUTH_CODE";
  public static final String ACTIVE_CODE = "ACTIVE_CODE";
  // ---群签名参数---
  public static final String SIGN_ADD_SIGN_INFOS = "SIGN_ADD_SIGN_INFOS";
  /**
   * These values carry a SIGN_GROUP_ prefix while the names say ADD_SIGN; senders and readers must
   * use the values, and SIGN_GROUP_ID above is a separate key.
   */
  public static final String SIGN_ADD_SIGN_MEMO = "SIGN_GROUP_MEMO";
  public static final String SIGN_ADD_SIGN_POLICY = "SIGN_GROUP_POLICY";
  public static final String SIGN_ADD_SIGN_TYPE_DATA = "SIGN_GROUP_TYPE_DATA";
  public static final String SIGN_ADD_SIGN_TYPE_SIGN = "SIGN_GROUP_TYPE_SIGN";
  // ---签名返回参数中签名结果名称---
  public static final String SIGNET_ENTERPRISES_NAME = "enterpriseName";
  /**
   * APPUtils reads these three only for self-registration results.
   */
  public static final String SIGNET_RESULT_NAME = "userName";
  public static final String SIGNET_RESULT_IDNUMBER = "userIdCardNumber";
  public static final String SIGNET_RESULT_PHONE = "userPhoneNumber";
  // ----签名返回参数在SDK中的常量----
  public static final String SIGNET_REQUEST = "requestCode";
  public static final String SIGNET_ENTERPRISESEALINFO = "enterprisesealinfo";
  public static final String SIGNET_ENTERPRISE_IMAGE = "image";
  public static final String OCR_REQ_ID = "OCR_REQ_ID";
  public static final String SIGN_PLAIN_TEXT = "SIGN_PLAIN_TEXT";

}
