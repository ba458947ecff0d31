/*
 * Runs one data signing off the UI thread with a PIN typed on the number keyboard, and shows a
 * progress dialog from onPreExecute until onPostExecute. doInBackground rejects an empty PIN. It
 * then passes the sign-data response's algorithm policy, job ID, data, data type and sign type,
 * with the MSSP ID, token and PIN, to SignDataUtil.signData, and a SignetException's message
 * becomes the error text. onPostExecute either reports the signature or shows a message whose
 * retry and back buttons reopen input or report failure.
 */
package cn.org.bjca.signet.keyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class KeyBoardSignDataTask extends AsyncTask<Void, Void, Boolean> {

	private UserGetSignDataResponse signDataBean;

	private String mErrMsg;

	private String mUserPin;

	private String mToken;

	private String mMsspID = "";

	private String mSignType;

	private ProgressDialog progressDialog;

	/**
	 * A value of -1 means no caller waits for a result: success only shows a toast, and back only
	 * closes the window.
	 */
	private int mIntentRequestCode;

	private String mSignature;

	private Activity activity;
	private WebView contentWebView;

	public KeyBoardSignDataTask() {
	}

	public KeyBoardSignDataTask(String msspID, WebView contentWebView,
			Activity activity, UserGetSignDataResponse signDataBean,
			String token, int requestCode, String userPin_tmp, String function) {

		mMsspID = msspID;
		this.signDataBean = signDataBean;
		this.contentWebView = contentWebView;
		mToken = token;
		mUserPin = userPin_tmp;
		mIntentRequestCode = requestCode;

		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {

			// An empty PIN fails before any signing call is made, and the prompt text becomes the
			// error shown to the user.
			if (StringUtils.isEmpty(mUserPin)) {
				mErrMsg = "请输入6-12位口令";
				return false;
			}

			// The sign type is stored here so the retry button can choose between the confirm
			// dialog and the keyboard. After an empty PIN it stays unset, and retry opens the
			// keyboard.
			mSignType = signDataBean.getSignType();

			// The signature is kept in a field because only onPostExecute, on the UI thread, hands
			// it back.
			mSignature = SignDataUtil.signData(mMsspID, mToken,
					signDataBean.getAlgoPolicy(),
					signDataBean.getSignDataJobID(), signDataBean.getData(),
					mUserPin, signDataBean.getDataType(),
					signDataBean.getSignType());
		} catch (SignetException e) {
			mErrMsg = e.getMessage();
			return false;

		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);

		// The progress dialog is closed before either branch, so it never stays over the toast or
		// the message dialog.
		DialogUtils.closeProcessDialog(progressDialog);
		if (result) {
            // 成功后清除tmpPin
            DeviceStore.setPlainInfo(activity, "KEY_NO_CERT_FLAG", "");
            DeviceStore.setPlainInfo(activity, "KEY_TMP_PIN", "");
			// A toast is enough when there is no job ID or the request code is -1. Otherwise the
			// signature, algorithm policy, sign type and job ID go back through CommonSigner under
			// the request code.
			if (StringUtils.isEmpty(signDataBean.getSignDataJobID())
					|| mIntentRequestCode == -1) {
                Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
            } else {
                new CommonSigner(activity).signDataBack(mMsspID,
                        mIntentRequestCode, signDataBean.getAlgoPolicy(),
                        mSignature, signDataBean.getSignType(),
                        signDataBean.getSignDataJobID());
            }
        } else {
            String msg = mErrMsg;

			View.OnClickListener retryListener = new View.OnClickListener() {

				// Hides the grandparent layout of the clicked button, then reopens input: the
				// confirm dialog for AUTH, and the number keyboard for any other or unset sign
				// type.
				public void onClick(View v) {
					((LinearLayout) ((LinearLayout) v.getParent())
							.getParent()).setVisibility(View.INVISIBLE);

					if ("AUTH".equalsIgnoreCase(mSignType)) {
						DialogUtils.showConfirmDlg(mMsspID, contentWebView,
								activity, signDataBean, mToken,
								mIntentRequestCode, "", null, null);

					} else {
						KeyBoardUtils.showNumKeyBoard(null, mMsspID,
								contentWebView, activity, signDataBean, mToken,
								mIntentRequestCode, "userSignData", "", null,
								null);
					}
				}
			};

			View.OnClickListener backListener = new View.OnClickListener() {

				public void onClick(View v) {
					// With a real request code the caller is told of the failure with code E0001
					// and the job ID; with -1 only the window closes.
					if (mIntentRequestCode != -1) {
						DialogUtils.closeSelectWindow();
						new CommonSigner(activity).msspBack("", "",
								signDataBean.getSignDataJobID(), "E0001",
								mIntentRequestCode);

					} else
						DialogUtils.closeSelectWindow();

				}
			};

			DialogUtils.showMsg(activity, "提示", msg, "重试", retryListener, "返回",
					backListener);
		}

	}

}
