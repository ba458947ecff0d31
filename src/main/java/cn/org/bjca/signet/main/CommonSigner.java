/*
 * Collects the user's PIN for a signing request, hands it to a background task, and reports
 * results back to the calling activity. Each show method checks a per-account flag. When
 * fingerprint use is on, a fingerprint-authorized AES key from the Android keystore decrypts a
 * stored PIN; otherwise a numeric keyboard asks for it. The back methods pack a result code, an
 * optional message, signatures and a certificate into an Intent, set it as the activity result and
 * finish. For those methods the context given to the constructor must be an MSSPMainActivity, and
 * it must be an Activity wherever the keyboard or a task is started with a cast.
 */
package cn.org.bjca.signet.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.keyboard.KeyBoardSignAddDataTask;
import cn.org.bjca.signet.keyboard.KeyBoardUtils;
import cn.org.bjca.signet.task.OfflineSignTask;
import cn.org.bjca.signet.task.SignAddDataJobForM2Task;
import cn.org.bjca.signet.task.SignDataForM2Task;
import cn.org.bjca.signet.task.SignDataTask;
import cn.org.bjca.signet.task.SignDocuTask;
import cn.org.bjca.signet.view.FingerCheckDialog;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CommonSigner {

	/**
	 * The host activity that every result method sets a result on and finishes. It is also used
	 * for store lookups and dialogs, except in showOfflineSignDialog, which uses its own context
	 * parameter for those.
	 */
	private Context context;
	
	public CommonSigner(Context context) {
		this.context = context;
	}
	
	/**
	 * Gets the PIN for signing a document and starts SignDocuTask with it. The fingerprint path is
	 * taken when the account's bcheck_finger entry equals 1, ignoring case, and fingerprint
	 * hardware is detected; with the entry set but no hardware, nothing is shown and nothing is
	 * returned. Otherwise the numeric keyboard is shown under RESQ_SIGN_DOCU, and
	 * mIntentRequestCode is not used. NewApi is suppressed because FingerprintManager needs API
	 * level 23.
	 */
	@SuppressLint("NewApi")
	public void showSignDocuDialog(final String accountName,final String stringInJSon,final WebView webView ,final String userType , int mIntentRequestCode){
		if (DeviceStore.getCipherInfo(context, "bcheck_finger" + accountName).equalsIgnoreCase("1")) {
			FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
			if(manager.isHardwareDetected()){
				final Cipher cipher;
				final FingerprintManager.CryptoObject cryptoObject;
				try {
					// The Android keystore must be loaded with null before keys can be read. The
					// key alias MSSPMainActivity.FINGER_KEY is the same for every account, while
					// the IV and the encrypted PIN are stored per account.
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					final SecretKey key = (SecretKey) keyStore.getKey(MSSPMainActivity.FINGER_KEY, null);
					cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

					// Decryption needs the IV used when the PIN was encrypted, so it is read back
					// from the store as Base64. Wrapping the cipher in a CryptoObject lets the
					// fingerprint check authorize it for the doFinal call made on success.
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(StringUtils.base64Decode(
							DeviceStore.getCipherInfo(context, "KEY_FINGER_IV" + accountName))));
					cryptoObject = new FingerprintManager.CryptoObject(cipher);
					if (key == null) {
						return;
					}
				} catch (Exception e) {
					// A missing or invalidated key or IV ends the request with a failure for the caller.
					msspBack("", "", "", "E0001", mIntentRequestCode);
					return;
				}
				final FingerCheckDialog.Builder builder = new FingerCheckDialog.Builder(context);
				final FingerCheckDialog dialog = builder.create();
				DialogUtils.showFingerCheckDlg(context,builder);
				// Built with no Looper argument, so it binds to the calling thread, which must
				// have a Looper, normally the UI thread. The callbacks post here: 1 dismisses the
				// dialog after a match; 0 (finger not recognized) and -1 (an error such as cancel
				// or lockout) show the failure dialog.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
						case 1:
								dialog.dismiss();
								break;
						case 0:
							DialogUtils.showFingerCheckFailDlg(context,builder);
							break;
						case -1:
							DialogUtils.showFingerCheckFailDlg(context,builder);
							break;
                        default:
                            break;
						}
						super.handleMessage(msg);
					}
				};
				// No cancellation signal and flags 0. Passing the handler makes the callbacks run
				// on its thread, so the dialog and Toast calls inside them stay on that thread.
				manager.authenticate(cryptoObject, null, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        try{
							Message message = new Message();
							message.what = -1;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
                    }
                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        Toast.makeText(context,
								helpString,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The dialog is dismissed first, then the now-authorized cipher decrypts
                        // the stored encrypted PIN for SignDocuTask.
                        Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						byte[] encrypted;
						try {
							encrypted = cipher.doFinal(StringUtils.base64Decode(DeviceStore.getCipherInfo(context, "KEY_FINGER_ENC_RESULT" + accountName)));
						} catch (IllegalBlockSizeException | BadPaddingException e) {
							e.printStackTrace();
							encrypted = null;
						}
						// The bytes are turned into a String with the platform default charset, so
						// encryption must have used the same charset. A stored PIN that no longer
						// decrypts goes on as an empty PIN, which the task refuses with its retry.
						String pin = encrypted == null ? "" : new String(encrypted);
                        SignDocuTask signDocuTask = new SignDocuTask(accountName,context,stringInJSon,pin,webView,userType,mIntentRequestCode);
                        signDocuTask.execute((Void) null);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that does not match only shows the failure dialog; the scan
                        // stays active, so the user can try again.
                        try{
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
                    }
                },handler);
			}
		} else {
			// Keyboard path: the keyboard gets the access token stored for the account, the method
			// name userSignDocu and the JSON, and the signing continues from there.
			KeyBoardUtils.showNumKeyBoard(null,accountName,webView,(Activity) context,null,DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + accountName),
					RequestCode.RESQ_SIGN_DOCU,"userSignDocu",stringInJSon,null,null);
		}
	}

	/**
	 * Gets the PIN for a data-signing request and starts the task that fits mIntentRequestCode,
	 * choosing fingerprint or keyboard as showSignDocuDialog does. For each request code only one
	 * of bean, userSignInitResponse and addSignDataJobResponse is read here. Unlike
	 * showSignDocuDialog, the access token comes from the parameter, and a failure to prepare the
	 * cipher reports signDataGroupId as the signId.
	 */
	@SuppressLint("NewApi")
	public void showSignDialog(final String accountName,final UserGetSignDataResponse bean , final String stringInJson, final WebView webView ,String accessToken , int mIntentRequestCode,final String signDataGroupId,
							   final UserSignInitResponse userSignInitResponse,
							   final AddSignDataJobResponse addSignDataJobResponse){
		//指纹认证
		if (DeviceStore.getCipherInfo(context, "bcheck_finger" + accountName).equalsIgnoreCase("1")) {
			FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
			if(manager.isHardwareDetected()){
				final Cipher cipher;
				final FingerprintManager.CryptoObject cryptoObject;
				try {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					final SecretKey key = (SecretKey) keyStore.getKey(MSSPMainActivity.FINGER_KEY, null);
					cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(StringUtils.base64Decode(
							DeviceStore.getCipherInfo(context, "KEY_FINGER_IV" + accountName))));
					cryptoObject = new FingerprintManager.CryptoObject(cipher);
					if (key == null) {
						return;
					}
				} catch (Exception e) {
					msspBack("", "", signDataGroupId, "E0001", mIntentRequestCode);
					return;
				}
				final FingerCheckDialog.Builder builder = new FingerCheckDialog.Builder(context);
				final FingerCheckDialog dialog = builder.create();
				DialogUtils.showFingerCheckDlg(context,builder);
				// Same message mapping as in showSignDocuDialog: 1 dismisses the dialog; 0 and -1
				// show the failure dialog.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
                            case 0:
								DialogUtils.showFingerCheckFailDlg(context,builder);
								break;
							case 1:
								dialog.dismiss();
								break;
                            case -1:
								DialogUtils.showFingerCheckFailDlg(context,builder);
								break;
                            default:
                                break;
                        }
						super.handleMessage(msg);
					}
				};
				manager.authenticate(cryptoObject, null, 0, new FingerprintManager.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errMsgId, CharSequence errString) {
						try{
							Message message = new Message();
							message.what = -1;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					@Override
					public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
						Toast.makeText(context,
								helpString,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						byte[] encrypted;
						try {
							encrypted = cipher.doFinal(StringUtils.base64Decode(DeviceStore.getCipherInfo(context, "KEY_FINGER_ENC_RESULT" + accountName)));
						} catch (IllegalBlockSizeException | BadPaddingException e) {
							e.printStackTrace();
							encrypted = null;
						}
						String pin = encrypted == null ? "" : new String(encrypted);
						// These request codes use the M2 task with userSignInitResponse. 1036 uses
						// addSignDataJobResponse, and 1050 the keyboard's add-data task, which goes on to
						// the offline certificate. Every other code uses SignDataTask with bean.
						if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode ||
								RequestCode.RESQ_LOGIN == mIntentRequestCode ||
								RequestCode.RESQ_SIGN == mIntentRequestCode ||
								RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode ||
								RequestCode.RESQ_QR_LOGIN == mIntentRequestCode  ||
								RequestCode.RESQ_QR_SIGN == mIntentRequestCode ||
								RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode ||
								RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode
								) {
							SignDataForM2Task signDataTaskFinal = new SignDataForM2Task((Activity) context,pin, accountName, accessToken, userSignInitResponse, webView, mIntentRequestCode,
									signDataGroupId);
							signDataTaskFinal.execute((Void) null);
						} else if(RequestCode.RESQ_ADD_SIGN ==mIntentRequestCode){
							SignAddDataJobForM2Task signAddDataJobForM2Task = new SignAddDataJobForM2Task((Activity) context,pin,accountName,accessToken,addSignDataJobResponse,webView,mIntentRequestCode,signDataGroupId);
							signAddDataJobForM2Task.execute((Void) null);
						}else if(RequestCode.RESQ_REQ_OFFLINE_CERT ==mIntentRequestCode){
							// The keyboard's add-data task is reused with no bean and the
							// decrypted PIN in place of a typed one.
							new KeyBoardSignAddDataTask((Activity) context,pin,accountName,accessToken,null,addSignDataJobResponse,webView,mIntentRequestCode,signDataGroupId).execute((Void) null);
						}else {
							// Any other request code falls back to SignDataTask, which takes bean
							// and no group id.
							SignDataTask signDataTask = new SignDataTask(accountName,webView,(Activity) context,bean,accessToken,mIntentRequestCode,pin);
							signDataTask.execute((Void) null);
						}
					}

					@Override
					public void onAuthenticationFailed() {
						try{
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				},handler);
			}
		} else {
			// Keyboard path with the same code groups as the fingerprint branch, except that the
			// add-sign and offline-certificate codes share one call carrying
			// addSignDataJobResponse. Only the last branch uses userSignData and passes bean with
			// an empty group id.
			if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode ||
					RequestCode.RESQ_LOGIN == mIntentRequestCode ||
					RequestCode.RESQ_SIGN == mIntentRequestCode ||
					RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode ||
					RequestCode.RESQ_QR_LOGIN == mIntentRequestCode ||
					RequestCode.RESQ_QR_SIGN == mIntentRequestCode ||
					RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode ||
					RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode
					) {
				KeyBoardUtils.showNumKeyBoard(null, accountName, webView, (Activity) context, null, accessToken, mIntentRequestCode, "userSignDataFinish",signDataGroupId,userSignInitResponse,null);
			}else if(RequestCode.RESQ_ADD_SIGN == mIntentRequestCode
					|| RequestCode.RESQ_REQ_OFFLINE_CERT == mIntentRequestCode){
				KeyBoardUtils.showNumKeyBoard(null, accountName, webView, (Activity) context, null, accessToken, mIntentRequestCode, "userSignDataFinish",signDataGroupId,null,addSignDataJobResponse);
			}else {
				KeyBoardUtils.showNumKeyBoard(null, accountName, webView, (Activity) context, bean, accessToken, mIntentRequestCode, "userSignData", "",null,null);
			}
		}
	}

	/**
	 * Gets the PIN for an offline signature and starts OfflineSignTask, passing the request values
	 * through unchanged. The fingerprint flag, IV and encrypted PIN are looked up by appId, and
	 * the dialogs and store use the context parameter, which hides the field. The failure report
	 * through msspBack still goes to the field's activity. With the flag off,
	 * showOfflineSignNumKeyBoard takes the same values.
	 */
	@SuppressLint("NewApi")
	public void showOfflineSignDialog(final Context context ,final String appId,final String userId,final String signId,final String signAlgo,final String hashAlg,final String data){
		if (DeviceStore.getCipherInfo(context, "bcheck_finger" + appId).equalsIgnoreCase("1")) {
			FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
			if(manager.isHardwareDetected()){
				final Cipher cipher;
				final FingerprintManager.CryptoObject cryptoObject;
				try {
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);
					final SecretKey key = (SecretKey) keyStore.getKey(MSSPMainActivity.FINGER_KEY, null);
					cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(StringUtils.base64Decode(
							DeviceStore.getCipherInfo(context, "KEY_FINGER_IV" + appId))));
					cryptoObject = new FingerprintManager.CryptoObject(cipher);
					if (key == null) {
						return;
					}
				} catch (Exception e) {
					// Reported as OfflineSignTask reports a failure, under 1051.
					msspBack("", "", "", "E0001", RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN);
					return;
				}
				final FingerCheckDialog.Builder builder = new FingerCheckDialog.Builder(context);
				final FingerCheckDialog dialog = builder.create();
				DialogUtils.showFingerCheckDlg(context,builder);
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what){
							case 1:
								dialog.dismiss();
								break;
							case 0:
								DialogUtils.showFingerCheckFailDlg(context,builder);
								break;
							case -1:
								DialogUtils.showFingerCheckFailDlg(context,builder);
								break;
							default:
								break;
						}
						super.handleMessage(msg);
					}
				};
				manager.authenticate(cryptoObject, null, 0, new FingerprintManager.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errMsgId, CharSequence errString) {
						try{
							Message message = new Message();
							message.what = -1;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					@Override
					public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
						Toast.makeText(context,
								helpString,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						byte[] encrypted;
						try {
							encrypted = cipher.doFinal(StringUtils.base64Decode(DeviceStore.getCipherInfo(context, "KEY_FINGER_ENC_RESULT" + appId)));
						} catch (IllegalBlockSizeException | BadPaddingException e) {
							e.printStackTrace();
							encrypted = null;
						}
						String pin = encrypted == null ? "" : new String(encrypted);
						//脱机签名任务
						OfflineSignTask offlineSignTask = new OfflineSignTask(context,appId,userId,signId,signAlgo,hashAlg,data,pin);
						offlineSignTask.execute((Void)null);
					}

					@Override
					public void onAuthenticationFailed() {
						try{
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				},handler);
			}
		} else {
			// With fingerprint off, the offline keyboard receives every request value, and the
			// flow continues there.
			KeyBoardUtils.showOfflineSignNumKeyBoard(context,appId,userId,signId,signAlgo,hashAlg,data);
		}
	}

	/**
	 * Returns a single-signature result to the caller of MSSPMainActivity and closes it.
	 * requestCode is put as an extra and is also used as the activity result code, so the caller
	 * sees it as resultCode in onActivityResult. errMsg is added only for E0001, E0003, E0004,
	 * E0006, E0007 and E0008, matched ignoring case; 0000 and every other code leave it out.
	 */
	public void msspBack(String signData,String cert,String signId,String errCode,int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("signData", signData);
		intent.putExtra("cert", cert);
		intent.putExtra("resultCode", errCode);
		// signDataBack passes transId as the signId.
		intent.putExtra("signId", signId);
		if(errCode.equalsIgnoreCase("E0003")){
			intent.putExtra("errMsg","您尚未注册");
		}
		if(errCode.equalsIgnoreCase("E0004")){
			intent.putExtra("errMsg","证书生成失败");
		}
		if(errCode.equalsIgnoreCase("E0001")){
			intent.putExtra("errMsg","签名错误");
		}
		if(errCode.equalsIgnoreCase("E0007")){
			intent.putExtra("errMsg","二维码格式错误");
		}
		if(errCode.equalsIgnoreCase("E0008")){
			intent.putExtra("errMsg","二维码权限错误");
		}
		if(errCode.equalsIgnoreCase("E0006")){
			intent.putExtra("errMsg","用户取消操作");
		}
		((MSSPMainActivity)context).setResult(requestCode, intent);
		((MSSPMainActivity)context).finish();
	}

	/**
	 * Same as msspBack but for M2 results carrying a list of signatures. The list is cast to
	 * Serializable for the extra, so its runtime class must implement Serializable or the cast
	 * throws ClassCastException. Unlike msspBack, E0004 gets no errMsg.
	 */
	public void msspBackForM2(List<SignDataInfos> signDatas,String cert,String signId,String errCode,int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("signDatas", (Serializable)signDatas);
		intent.putExtra("cert", cert);
		intent.putExtra("resultCode", errCode);
		intent.putExtra("signId", signId);
		if(errCode.equalsIgnoreCase("E0003")){
			intent.putExtra("errMsg","您尚未注册");
		}
		if(errCode.equalsIgnoreCase("E0001")){
			intent.putExtra("errMsg","签名错误");
		}
		if(errCode.equalsIgnoreCase("E0007")){
			intent.putExtra("errMsg","二维码格式错误");
		}
		if(errCode.equalsIgnoreCase("E0008")){
			intent.putExtra("errMsg","二维码权限错误");
		}
		if(errCode.equalsIgnoreCase("E0006")){
			intent.putExtra("errMsg","用户取消操作");
		}
		((MSSPMainActivity)context).setResult(requestCode, intent);
		((MSSPMainActivity)context).finish();
	}

	/**
	 * Variant that also puts signPublicKey into the extra named userPin. Its errMsg table covers
	 * only E0001, E0003, E0007 and E0008, so E0004 and E0006 arrive without a message.
	 */
	public void msspBackForM2(List<SignDataInfos> signDatas,String cert,String signId,String signPublicKey,String errCode,int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("signDatas", (Serializable)signDatas);
		intent.putExtra("cert", cert);
		intent.putExtra("resultCode", errCode);
		intent.putExtra("signId", signId);
		intent.putExtra("userPin",signPublicKey);
		if(errCode.equalsIgnoreCase("E0003")){
			intent.putExtra("errMsg","您尚未注册");
		}
		if(errCode.equalsIgnoreCase("E0001")){
			intent.putExtra("errMsg","签名错误");
		}
		if(errCode.equalsIgnoreCase("E0007")){
			intent.putExtra("errMsg","二维码格式错误");
		}
		if(errCode.equalsIgnoreCase("E0008")){
			intent.putExtra("errMsg","二维码权限错误");
		}
		((MSSPMainActivity)context).setResult(requestCode, intent);
		((MSSPMainActivity)context).finish();
	}

	/**
	 * Reports only a result code, with no signature or certificate. errMsg is set for 0000 and
	 * E0005 alone, and like the other result methods it finishes the activity.
	 */
	public void setSignBack(String errCode,int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("resultCode", errCode);
		if(errCode.equalsIgnoreCase("0000")){
			intent.putExtra("errMsg","操作成功");
		}
		if(errCode.equalsIgnoreCase("E0005")){
			intent.putExtra("errMsg","签名设置失败");
		}
		((MSSPMainActivity)context).setResult(requestCode, intent);
		((MSSPMainActivity)context).finish();
	}

	/**
	 * Looks up the certificate that matches the algorithm and purpose, then returns a success
	 * result with code 0000. The lowercased algorithm name is checked for rsa first, then sm2. For
	 * example, SM3withSM2 with loginType AUTH reads SM2_LOGIN_CERT plus accName, and any other
	 * loginType reads SM2_SIGN_CERT. A name containing neither leaves cert empty, and one
	 * containing both counts as RSA.
	 */
	public void signDataBack(String accName, int requestCode,String signAlg,String signData,String loginType,String transId) {
		String cert = "";
		if (signAlg.toLowerCase(Locale.getDefault()).contains("rsa")) {
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "RSA_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "RSA_SIGN_CERT" + accName);
		}else if (signAlg.toLowerCase(Locale.getDefault()).contains("sm2")){
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "SM2_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "SM2_SIGN_CERT" + accName);
		}
		msspBack(signData, cert, transId,"0000" , requestCode);
	}

	/**
	 * Same certificate choice as signDataBack; the list of signatures goes through the
	 * five-argument msspBackForM2 with code 0000.
	 */
	public void signDataBackForM2(String accName, int requestCode,String signAlg,List<SignDataInfos> signDatas,String loginType,String transId) {
		String cert = "";
		if (signAlg.toLowerCase(Locale.getDefault()).contains("rsa")) {
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "RSA_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "RSA_SIGN_CERT" + accName);
		}else if (signAlg.toLowerCase(Locale.getDefault()).contains("sm2")){
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "SM2_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "SM2_SIGN_CERT" + accName);
		}
		msspBackForM2(signDatas, cert, transId,"0000" , requestCode);
	}

	/**
	 * Same again, and signPublicKey is passed on to the six-argument msspBackForM2, which stores
	 * it as userPin.
	 */
	public void signDataBackForM2(String accName, int requestCode,String signAlg,List<SignDataInfos> signDatas,String loginType,String transId,String signPublicKey) {
		String cert = "";
		if (signAlg.toLowerCase(Locale.getDefault()).contains("rsa")) {
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "RSA_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "RSA_SIGN_CERT" + accName);
		}else if (signAlg.toLowerCase(Locale.getDefault()).contains("sm2")){
			cert = loginType.equalsIgnoreCase("AUTH") ? DeviceStore.getCipherInfo(context, "SM2_LOGIN_CERT" + accName)
					: DeviceStore.getCipherInfo(context, "SM2_SIGN_CERT" + accName);
		}
		msspBackForM2(signDatas, cert, transId,signPublicKey,"0000" , requestCode);
	}


}
