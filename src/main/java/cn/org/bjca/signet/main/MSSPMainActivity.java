/*
 * Drives one signet request inside a single WebView screen. onCreate reads the request code and
 * account id, builds the WebView with its JavaScript bridge and starts the network check, after
 * which reqProcess picks a page, task, sub-activity or dialog for that code. Sub-activities for QR
 * scanning, signature capture, ID-card capture and live checking report back through
 * onActivityResult, told apart by the private REQ_ codes. The request intent, requestCode, msspID,
 * scanFlag and pageCallback are shared across these steps, and answers go out through
 * certFinishResult, checkPinBack or the CommonSigner back calls.
 */
package cn.org.bjca.signet.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.IReqProcess;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.helper.bean.ActiveCodeBean;
import cn.org.bjca.signet.helper.bean.EnterpriseInfo;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.helper.bean.UserInfo;
import cn.org.bjca.signet.helper.bean.UserInfoBean;
import cn.org.bjca.signet.helper.params.ParamActiveUser;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.invoke.SignetFactory;
import cn.org.bjca.signet.keyboard.KeyBoardUtils;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignImgEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.task.ActiveDeviceTask;
import cn.org.bjca.signet.task.ActiveUserTask;
import cn.org.bjca.signet.task.AnonymousRegTask;
import cn.org.bjca.signet.task.AutoLoginTask;
import cn.org.bjca.signet.task.GainOrgDataTask;
import cn.org.bjca.signet.task.GetIdCardTypeTask;
import cn.org.bjca.signet.task.GetKeyStateTask;
import cn.org.bjca.signet.task.NetCheckTask;
import cn.org.bjca.signet.task.PrecheckTask;
import cn.org.bjca.signet.task.ReActiveTask;
import cn.org.bjca.signet.task.ReqChallengeSignIdtask;
import cn.org.bjca.signet.task.UpdateUserSealTask;
import cn.org.bjca.signet.task.UploadIDPicTask;
import cn.org.bjca.signet.task.UploadIdCardInfoTask;
import cn.org.bjca.signet.task.UploadLiveImgTask;
import cn.org.bjca.signet.task.UserAutoLoginTask;

/**
 * The signet hub. Started for result with a request code and the MSSPConst extras, it checks the
 * network, then loads the MsspClient page or starts the task that the request needs, and gives
 * the pages the JS bridge "signet". Every result leaves through setResult(requestCode, data); the
 * sign-with-PIN tasks (1045) report to it as their SignetCallBack.
 */
public class MSSPMainActivity extends Activity implements IReqProcess, SignetCallBack {
	public static final String JS_BRIDGE = "signet";
	/**
	 * Private codes for startActivityForResult; onActivityResult tells the four sub-activities
	 * apart only by these, so they must stay distinct.
	 */
	static final int REQ_QR_SCAN = 301;
	static final int REQ_CAP_SIGN = 311;
	static final int REQ_CAP_ID_CARD = 321;
	static final int REQ_LIVE_CHECK = 200003;
	/**
	 * Alias of the AndroidKeyStore key that enableFinger generates; each set-up generates a key
	 * under this one alias and stores a new IV.
	 */
	static final String FINGER_KEY = "mytestkey";

	/**
	 * Child 0 of DynamicLayout; every task and SignetFactory call started here gets this same
	 * view.
	 */
	WebView webView;
	/**
	 * Request code from the starting intent, -1 when the extra is absent; reqProcess dispatches on
	 * it and every answer carries it back.
	 */
	int requestCode;
	/**
	 * Account id from the intent, or the stored KEY_MSSP_ID when the intent has none; it also
	 * suffixes per-account store keys such as KEY_SIGN_IMAGE and bcheck_finger.
	 */
	String msspID;
	/**
	 * The starting intent, kept so later steps read their extras from it; onActivityResult adds a
	 * scanned group id to it.
	 */
	private Intent request;
	/**
	 * JavaScript function called with "{}" after a page load; null until revertScreen sets it, and
	 * nothing in this class resets it, so every later page load calls it too.
	 */
	private String pageCallback;
	/**
	 * Handle of the current fingerprint prompt, cancelled in onDestroy so the prompt does not
	 * outlive the screen.
	 */
	private CancellationSignal fingerSignal;
	/** USE_FLAG of the last QR scan, which tells an active code from a sign token. */
	private String scanFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		request = getIntent();
		requestCode = request.getIntExtra(MSSPConst.SIGNET_REQUEST_CODE, -1);
		msspID = request.getStringExtra(MSSPConst.SIGNET_MSSP_ID);
		// An empty or missing id extra falls back to the account stored on the device.
		if (StringUtils.isEmpty(msspID)) {
			msspID = DeviceStore.getCipherInfo(this, "KEY_MSSP_ID");
		}
		// Loaded before loadPage and the tasks read SignetConfig values.
		SignetConfig.init(this);
		DynamicLayout layout = new DynamicLayout(this);
		// Relies on DynamicLayout putting the WebView first; any other first child makes this cast
		// throw.
		webView = (WebView) layout.getChildAt(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Fires after every page load, not only the page revertScreen opens, once
				// pageCallback is set.
				if (pageCallback != null) {
					new SignetFactory(MSSPMainActivity.this, webView).invoke(pageCallback, "{}");
				}
			}
		});
		// Pages call Bridge methods as signet.name(...); each one hops to the UI thread because
		// WebView delivers JavaScript calls on a background thread.
		webView.addJavascriptInterface(new Bridge(), JS_BRIDGE);
		setContentView(layout);
		// The request waits on this check: the task receives this activity as its IReqProcess.
		new NetCheckTask(this, this, requestCode).execute();
	}

	/** Runs the request once the network check has passed. */
	@Override
	public void reqProcess() {
		switch (requestCode) {
			// QR registration loads the index page and opens the scanner at once; the scanned
			// active code returns in onActivityResult.
			case RequestCode.RESQ_QR_REG:
				loadPage("MSSP_INDEX_URL");
				scan("SCAN_ACTIVECODE");
				break;
			case RequestCode.RESQ_REG:
				loadPage("MSSP_INDEX_URL");
				break;
			case RequestCode.RESQ_FIND_BACK_USER:
			case RequestCode.RESQ_FIND_BACK_SIGNET:
				loadPage(SignetConfig.MSSP_OLDUSER_URL);
				break;
			case RequestCode.RESQ_FIND_BACK_ENTERPRISE_SIGNET:
			case RequestCode.RESQ_FIND_BACK_ENTERPRISE:
				loadPage(SignetConfig.MSSP_ENTERPRISE_URL);
				break;
			// All three self-registration codes begin with the ID-card capture and part ways only
			// in upLoadImage.
			case RequestCode.RESQ_SELF_REG:
			case RequestCode.RESQ_SELF_REG_INFO:
			case RequestCode.RESQ_SELF_REG_GET_OCR:
				selfReg();
				break;
			case RequestCode.RESQ_ANONYMOUS_REG:
				// The PIN page loads while the anonymous registration runs with the user id and
				// auth code from the intent.
				loadPage(SignetConfig.MSSP_ACTIVE_PAGE_PIN);
				new AnonymousRegTask(this, request.getStringExtra(MSSPConst.ANONYMOUS_USER_ID),
						request.getStringExtra(MSSPConst.ANONYMOUS_USER_AUTH_CODE), webView, requestCode).execute();
				break;
			case RequestCode.RESQ_SIGN_GROUP_WITHPIN:
				// Passes the group id and PIN from the intent and the stored app id; the sign
				// result comes back through signDataCallBack.
				new AutoLoginTask(this, msspID, request.getStringExtra(MSSPConst.SIGN_GROUP_ID),
						request.getStringExtra(MSSPConst.SIGN_PINCODE), requestCode, DeviceStore.getCipherInfo(this, "KEY_APP_ID")).execute();
				break;
			case RequestCode.RESQ_ENABLE_FINGER:
				enableFinger();
				break;
			case RequestCode.RESQ_DISABLE_FINGER:
				// Turning fingerprint off only writes "0" under bcheck_finger plus the account id
				// and answers success at once; the keystore key and stored IV stay.
				DeviceStore.setCipherInfo(this, "bcheck_finger" + msspID, "0");
				checkPinBack("0000", "操作成功");
				break;
			case RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN:
			case RequestCode.RESQ_REQ_OFFLINE_BATCHSIGN:
				// Single and batch offline signing share one dialog, fed entirely from the intent
				// extras.
				new CommonSigner(this).showOfflineSignDialog(this, msspID, request.getStringExtra(MSSPConst.OFFLINE_SIGN_POLICY),
						request.getStringExtra(MSSPConst.OFFLINE_HASH_POLICY), request.getStringExtra(MSSPConst.OFFLINE_SIGN_TYPE),
						request.getStringExtra(MSSPConst.OFFLINE_DATA_TYPE), request.getStringExtra(MSSPConst.OFFLINE_TEXT));
				break;
			default:
				// Every other code goes through UserAutoLoginTask with the account id and request
				// code.
				new UserAutoLoginTask(this, msspID, requestCode).execute();
				break;
		}
	}

	/** Group, data and QR-login signing after the login: the job or group named by the request. */
	public void signGroup() {
		// Only the job id is given; sign data, policies and memo stay null, unlike addSign, which
		// supplies them all from the intent.
		startSigning(request.getStringExtra(MSSPConst.SIGN_JOB_ID), null, null, null, null, null);
	}

	public void qrOperation() {
		// The scan result returns in onActivityResult, where this flag routes it to signing
		// instead of activation.
		scan("SCAN_SIGNJOBID");
	}

	public void signDocu() {
		String image = request.getStringExtra(MSSPConst.DOCU_IMAGE);
		// An image from the intent wins; an empty one falls back to the account's stored
		// KEY_SIGN_IMAGE.
		new GetKeyStateTask(this, msspID, request.getStringExtra(MSSPConst.DOCU_ID), webView,
				StringUtils.isEmpty(image) ? DeviceStore.getCipherInfo(this, "KEY_SIGN_IMAGE" + msspID) : image, requestCode).execute();
	}

	/** Turns to landscape for the hand-written signature page, which then hands its image to the bridge. */
	public void revertScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Set before the load, so onPageFinished of the signature page calls the configured
		// REVERTSCREENCALLBACK function.
		pageCallback = SignetConfig.getSignetConfigInfo("REVERTSCREENCALLBACK");
		loadPage(SignetConfig.MSSP_SIGN_SETTING_PAGE);
	}

	public void capSignImage() {
		// The capture screen gets the account id; result 312 then uploads the image read from
		// KEY_SIGN_IMAGE plus that id.
		startActivityForResult(new Intent(this, CaptureSignActivity.class).putExtra("KEY_MSSP_ID", msspID), REQ_CAP_SIGN);
	}

	@SuppressWarnings("unchecked")
	public void addSign() {
		// Unchecked cast: the extra must hold a List of SignDataInfos, or later reads of its items
		// throw ClassCastException.
		startSigning(null, (List<SignDataInfos>) request.getSerializableExtra(MSSPConst.SIGN_ADD_SIGN_INFOS),
				request.getStringExtra(MSSPConst.SIGN_ADD_SIGN_POLICY), request.getStringExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_DATA),
				request.getStringExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_SIGN), request.getStringExtra(MSSPConst.SIGN_ADD_SIGN_MEMO));
	}

	public void reqOfflineCert() {
		new ReqChallengeSignIdtask(this, msspID, requestCode, webView).execute();
	}

	/** Hands a finished registration or login back: the account and its certificate. */
	public void certFinishResult(int requestCode) {
		// Reads the stored id again instead of msspID, so an account stored during this request is
		// the one reported; certificate and name are looked up under that id.
		String id = DeviceStore.getCipherInfo(this, "KEY_MSSP_ID");
		Intent data = new Intent();
		data.putExtra(MSSPConst.SIGNET_REQUEST_CODE, requestCode);
		data.putExtra(MSSPConst.SIGNET_RESULT_CODE, "0000");
		data.putExtra(MSSPConst.SIGNET_MSSP_ID, id);
		data.putExtra(MSSPConst.SIGNET_CERT, DeviceStore.getCipherInfo(this, "RSA_SIGN_CERT" + id));
		data.putExtra(MSSPConst.SIGNET_RESULT_NAME, DeviceStore.getCipherInfo(this, "KEY_USER_NAME" + id));
		// The request code doubles as the result code, so callers tell outcomes apart by the
		// SIGNET_RESULT_CODE extra, here "0000".
		setResult(requestCode, data);
		finish();
	}

	/**
	 * Answers the fingerprint set-up requests; resultCode is a string, "0000" on success in this
	 * class and a failure text from enableFinger.
	 */
	public void checkPinBack(String resultCode, String msg) {
		Intent data = new Intent();
		data.putExtra(MSSPConst.SIGNET_REQUEST_CODE, requestCode);
		data.putExtra(MSSPConst.SIGNET_RESULT_CODE, resultCode);
		data.putExtra(MSSPConst.SIGNET_RESULT_MSG, msg);
		setResult(requestCode, data);
		finish();
	}

	@Override
	public void signDataCallBack(ResultEntity e) {
		// Copies only the business id, job id and signature of each returned item into the shape
		// msspBackForM2 takes; a null list becomes an empty one.
		ArrayList<SignDataInfos> signDatas = new ArrayList<SignDataInfos>();
		for (SignDataReturnInfo info : e.getSignDatas() == null ? new ArrayList<SignDataReturnInfo>() : e.getSignDatas()) {
			SignDataInfos item = new SignDataInfos();
			item.setBusinessId(info.getBusinessId());
			item.setSignDataJobID(info.getSignDataJobID());
			item.setSignature(info.getSignature());
			signDatas.add(item);
		}
		new CommonSigner(this).msspBackForM2(signDatas, e.getCert(), e.getSignId(), e.getStatus(), e.getRequestCode());
	}

	/**
	 * Left empty, so a task reporting through any of these callbacks leaves the activity open with
	 * no answer.
	 */
	public void findBackUserCallBack(ResultEntity e) {}
	public void loginCallBack(ResultEntity e) {}
	public void qrLoginCallBack(ResultEntity e) {}
	public void registerCallBack(ResultEntity e) {}
	public void qrRegisterCallBack(ResultEntity e) {}
	public void qrSignDataCallBack(ResultEntity e) {}
	public void setSignImageCallBack(SignImgEntity e) {}
	public void signDocuCallBack(ResultEntity e) {}

	public void userCancel() {
		// E0006 with empty certificate, sign id and data is the cancel answer; back press, failed
		// sub-activities and the page's cancel all end here.
		new CommonSigner(this).msspBack("", "", "", "E0006", requestCode);
	}

	public void selfRegCancel() {
		userCancel();
	}

	/**
	 * Self-registration: the confirmed ID-card photos go up, or for OCR requests the card info goes back.
	 * A name or number the OCR did not read is asked for on the confirm page first (bridge confirmID).
	 */
	public void upLoadImage() {
		// OCR requests send the card info to the server with the stored app id.
		if (requestCode == RequestCode.RESQ_SELF_REG_GET_OCR) {
			new UploadIdCardInfoTask(DeviceStore.getCipherInfo(this, "KEY_APP_ID"), this, requestCode).execute();
		} else if (requestCode == RequestCode.RESQ_SELF_REG_INFO) {
			// Info requests return the stored name, number and mobile without any upload; the
			// mobile is whatever setMobile last stored.
			Intent data = new Intent();
			data.putExtra(MSSPConst.SIGNET_REQUEST_CODE, requestCode);
			data.putExtra(MSSPConst.SIGNET_RESULT_CODE, "0000");
			data.putExtra(MSSPConst.SIGNET_RESULT_NAME, DeviceStore.getPlainInfo(this, "KEY_USER_NAME_INFO"));
			data.putExtra(MSSPConst.SIGNET_RESULT_IDNUMBER, DeviceStore.getPlainInfo(this, "KEY_USER_IDNUM_INFO"));
			data.putExtra(MSSPConst.SIGNET_RESULT_PHONE, DeviceStore.getPlainInfo(this, "KEY_USER_MOBILE"));
			setResult(requestCode, data);
			finish();
		} else {
			// Takes away the fragment that onActivityResult put at android.R.id.content, so the
			// WebView shows again.
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(android.R.id.content)).commitAllowingStateLoss();
			// If either value is missing, the confirm page asks for both, and its confirmID call
			// stores them and uploads.
			if (StringUtils.isEmpty(DeviceStore.getPlainInfo(this, "KEY_USER_NAME_INFO")) || StringUtils.isEmpty(DeviceStore.getPlainInfo(this, "KEY_USER_IDNUM_INFO"))) {
				loadPage(SignetConfig.MSSP_CONFIRM_ID_PAGE);
			} else {
				new UploadIDPicTask(this, webView).execute();
			}
		}
	}

	public void selfReg() {
		startActivityForResult(new Intent(this, CaptureIdCardActivity.class), REQ_CAP_ID_CARD);
	}

	@Override
	public void onBackPressed() {
		// Back counts as a cancel and answers E0006 instead of just closing.
		userCancel();
	}

	@Override
	protected void onDestroy() {
		// Closes the offline-sign keyboard and stops any fingerprint prompt before the activity
		// goes.
		KeyBoardUtils.closeOfflineSignNumKeyBoard();
		if (fingerSignal != null) {
			fingerSignal.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Built up front because several branches answer through it.
		CommonSigner signer = new CommonSigner(this);
		if (reqCode == REQ_QR_SCAN) {
			// 302 is the scanner's success; the scanned text comes back in the SIGN_JOB_ID extra
			// for both scan kinds.
			if (resultCode == 302) {
				String text = data.getStringExtra(MSSPConst.SIGN_JOB_ID);
				// An active code goes to the page callback and the precheck; anything else is
				// treated as a sign token.
				if ("SCAN_ACTIVECODE".equals(scanFlag)) {
					new SignetFactory(this, webView).invoke(SignetConfig.getSignetConfigInfo("SCANACTIVECALLBACK"), text);
					new PrecheckTask(this, JSONUtils.JSON2Object(text, ActiveCodeBean.class), requestCode, webView).execute();
				} else {
					// The scanned token names the group that GainOrgDataTask reads for 1004, 1008 and 1039.
					request.putExtra(MSSPConst.SIGN_GROUP_ID, text);
					startSigning(text, null, null, null, null, null);
				}
			} else if (resultCode == 303) {
				// 303 is the scanner's failure; its error type extra becomes the error code sent
				// back.
				signer.msspBack("", "", "", data.getStringExtra("QR_ERR_TYPEQR_ERR_TYPE"), requestCode);
			} else {
				userCancel();
			}
		} else if (reqCode == REQ_CAP_SIGN) {
			// 312 is the capture success; the image stored under KEY_SIGN_IMAGE plus the account
			// id is uploaded as the seal, while a camera failure (303) answers E0008.
			if (resultCode == 312) {
				new UpdateUserSealTask(this, msspID, DeviceStore.getCipherInfo(this, "KEY_SIGN_IMAGE" + msspID), requestCode).execute();
			} else if (resultCode == 303) {
				signer.msspBack("", "", "", "E0008", requestCode);
			} else {
				userCancel();
			}
		} else if (reqCode == REQ_CAP_ID_CARD) {
			if (resultCode == RESULT_OK) {
				// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
				// once state is saved; the fragment stays until upLoadImage removes it.
				getFragmentManager().beginTransaction().replace(android.R.id.content, new CapIdCardFragment()).commitAllowingStateLoss();
			} else {
				selfRegCancel();
			}
		} else if (reqCode == REQ_LIVE_CHECK) {
			if (resultCode == RESULT_OK) {
				// Uses the token stored for the current KEY_MSSP_ID, which may differ from msspID.
				new UploadLiveImgTask(webView, this, DeviceStore.getCipherInfo(this, "KEY_ACCESS_TOKEN" + DeviceStore.getCipherInfo(this, "KEY_MSSP_ID"))).execute();
			} else {
				userCancel();
			}
		}
	}

	private void loadPage(String key) {
		// key is a SignetConfig key, not a URL; its configured value is loaded.
		webView.loadUrl(SignetConfig.getSignetConfigInfo(key));
	}

	private void scan(String useFlag) {
		// onActivityResult reads this field, not the result intent, to tell the scan kinds apart.
		scanFlag = useFlag;
		startActivityForResult(new Intent(this, QRScanActivity.class).putExtra("USE_FLAG", useFlag)
				.putExtra("REQUEST_CODE", requestCode), REQ_QR_SCAN);
	}

	private void startSigning(String signJobId, List<SignDataInfos> dataInfos, String algoPolicy, String dataType, String signType,
			String memo) {
		// Account and token come from the store, not msspID; the group id is read from the request
		// intent, where a QR scan may have just put it.
		String id = DeviceStore.getCipherInfo(this, "KEY_MSSP_ID");
		// NO_CERT in the plain store, in any letter case, makes the first argument true.
		new GainOrgDataTask("NO_CERT".equalsIgnoreCase(DeviceStore.getPlainInfo(this, "KEY_NO_CERT_FLAG")), id, this,
				DeviceStore.getCipherInfo(this, "KEY_ACCESS_TOKEN" + id), signJobId, requestCode, webView, dataInfos, algoPolicy,
				dataType, signType, memo, request.getStringExtra(MSSPConst.SIGN_GROUP_ID)).execute();
	}

	/**
	 * Fingerprint signing set-up: a keystore key that needs the user's fingerprint, its IV kept for
	 * CommonSigner, then the PIN keyboard that stores the PIN encrypted under it.
	 */
	private void enableFinger() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			// The key needs user authentication, so the cipher works only once the fingerprint
			// CryptoObject below is authenticated.
			generator.init(new KeyGenParameterSpec.Builder(FINGER_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
			SecretKey key = generator.generateKey();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// Encrypt mode without an IV lets the keystore pick a random one, which is stored per
			// account.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			DeviceStore.setCipherInfo(this, "KEY_FINGER_IV" + msspID, StringUtils.base64Encode(cipher.getIV()));
			// A fresh signal for each set-up; onDestroy cancels the current one.
			fingerSignal = new CancellationSignal();
			((FingerprintManager) getSystemService(FINGERPRINT_SERVICE)).authenticate(new FingerprintManager.CryptoObject(cipher),
					fingerSignal, 0, new FingerprintManager.AuthenticationCallback() {
						@Override
						public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
							// The result holding the unlocked cipher goes to the PIN keyboard with
							// the method name checkPin.
							KeyBoardUtils.showNumKeyBoard(result, msspID, webView, MSSPMainActivity.this, null,
									DeviceStore.getCipherInfo(MSSPMainActivity.this, "KEY_ACCESS_TOKEN" + msspID), requestCode,
									"checkPin", "", null, null);
						}

						@Override
						public void onAuthenticationError(int errMsgId, CharSequence errString) {
							// Errors, cancellation included, answer with the failure text as
							// result code and the system message.
							checkPinBack("指纹设置失败", String.valueOf(errString));
						}
					}, null);
		} catch (Exception e) {
			// Keystore, cipher or missing-service failures land here with the same failure code.
			checkPinBack("指纹设置失败", e.getMessage());
		}
	}

	/** What the MsspClient pages call. */
	class Bridge {
		@JavascriptInterface
		public void precheck(final String name, final String idCard, final String idCardType) {
			// Each bridge method copies its arguments into a Runnable so tasks start on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UserInfoBean userInfo = new UserInfoBean();
					userInfo.setName(name);
					userInfo.setIdCard(idCard);
					userInfo.setIdCardType(idCardType);
					new PrecheckTask(MSSPMainActivity.this, userInfo, requestCode, webView).execute();
				}
			});
		}

		/** Finding an account back: the card type is checked, then the device is activated. */
		@JavascriptInterface
		public void findBack(final String name, final String idCard, final String idCardType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Argument order differs from the bridge: name, card type, then card number.
					new GetIdCardTypeTask(MSSPMainActivity.this, name, idCardType, idCard, requestCode, webView).execute();
				}
			});
		}

		@JavascriptInterface
		public void findBackEnterprise(final String name, final String idCard, final String idCardType, final String enterpriseName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UserInfo userInfo = new UserInfo();
					userInfo.setName(name);
					userInfo.setIdCard(idCard);
					userInfo.setIdCardType(idCardType);
					EnterpriseInfo enterprise = new EnterpriseInfo();
					// Only the enterprise name is set; the task gets user and enterprise together.
					enterprise.setNAME(enterpriseName);
					new ActiveDeviceTask(MSSPMainActivity.this, webView, userInfo, enterprise, requestCode).execute();
				}
			});
		}

		@JavascriptInterface
		public void scanActiveCode() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Sets scanFlag to the active-code kind, so the result goes to the page and
					// the precheck.
					scan("SCAN_ACTIVECODE");
				}
			});
		}

		@JavascriptInterface
		public void selfReg() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Qualified call: an unqualified selfReg() here would resolve to this Bridge
					// method and post itself again.
					MSSPMainActivity.this.selfReg();
				}
			});
		}

		/** Self-registration: the name and number typed on the confirm page, kept as the OCR keeps them, then the upload. */
		@JavascriptInterface
		public void confirmID(final String name, final String idCard) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Overwrites the OCR values, so setMobile and later checks use the typed ones.
					DeviceStore.setPlainInfo(MSSPMainActivity.this, "KEY_USER_NAME_INFO", name);
					DeviceStore.setPlainInfo(MSSPMainActivity.this, "KEY_USER_IDNUM_INFO", idCard);
					new UploadIDPicTask(MSSPMainActivity.this, webView).execute();
				}
			});
		}

		/** Self-registration after the ID-card upload: the mobile for the SMS code, then the precheck. */
		@JavascriptInterface
		public void setMobile(final String mobile) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceStore.setPlainInfo(MSSPMainActivity.this, "KEY_USER_MOBILE", mobile);
					UserInfoBean userInfo = new UserInfoBean();
					userInfo.setName(DeviceStore.getPlainInfo(MSSPMainActivity.this, "KEY_USER_NAME_INFO"));
					userInfo.setIdCard(DeviceStore.getPlainInfo(MSSPMainActivity.this, "KEY_USER_IDNUM_INFO"));
					// Fixed to "SF", since self-registration goes through the ID-card capture.
					userInfo.setIdCardType("SF");
					// The ids of the uploaded card photos; empty if the upload has not run.
					userInfo.setIdCardPositivePicture(DeviceStore.getCipherInfo(MSSPMainActivity.this, "KEY_POS_FILE_ID"));
					userInfo.setIdCardNegtivePicture(DeviceStore.getCipherInfo(MSSPMainActivity.this, "KEY_NEG_FILE_ID"));
					new PrecheckTask(MSSPMainActivity.this, userInfo, requestCode, webView).execute();
				}
			});
		}

		@JavascriptInterface
		public void sendSmsCode() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ReActiveTask(MSSPMainActivity.this).execute();
				}
			});
		}

		@JavascriptInterface
		public void activeUser(final String pin, final String otp) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ParamActiveUser param = new ParamActiveUser();
					param.setPinOne(pin);
					param.setOtp(otp);
					// Only pinOne and otp are set on the parameters.
					new ActiveUserTask(MSSPMainActivity.this, param, requestCode).execute();
				}
			});
		}

		@JavascriptInterface
		public void setSignImage(final String image) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The page's image string is passed as given to the seal update.
					new UpdateUserSealTask(MSSPMainActivity.this, msspID, image, requestCode).execute();
				}
			});
		}

		@JavascriptInterface
		public void cancel() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same answer as the back button: E0006.
					userCancel();
				}
			});
		}
	}
}
