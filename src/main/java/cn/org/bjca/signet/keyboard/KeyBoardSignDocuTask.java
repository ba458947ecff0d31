/*
 * Signs a stored document, given by its ID, with a PIN typed on the number keyboard, working in
 * the background behind a progress dialog. The constructor reads the access token and sign image
 * from DeviceStore cipher storage under keys suffixed with the MSSP ID. doInBackground passes
 * them, with the document ID and PIN, to SignDataUtil.signDocu. On success, onPostExecute returns
 * the result to the caller under RESQ_SIGN_DOCU. On failure it shows the error with a cancel
 * button and, unless the account is frozen or locked, a retry button.
 */
package cn.org.bjca.signet.keyboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class KeyBoardSignDocuTask extends AsyncTask<Void, Void, Boolean> {

	private WebView webView;

	private String mMsspID = "";

	private String mDocuId;

	private String mUserPin;

	private String mError;

	private String mSignResult;

	private ProgressDialog mProgressDialog;

	private String mToken = null;

	private String mSignImg = "";

	private Activity activity = null;

	private String mFunction;

	public KeyBoardSignDocuTask() {
	}

	public KeyBoardSignDocuTask(String msspID, Activity activity, String docuId, String userPin_tmp,
			WebView contentWebView,
			String function) {
        mMsspID = msspID;
        mDocuId = docuId;
        mUserPin = userPin_tmp;
        this.activity = activity;
        webView=contentWebView;
        mFunction = function;
        // Both values are read once, when the task is built, not when it runs.
        mToken = DeviceStore.getCipherInfo(activity,"KEY_ACCESS_TOKEN"+mMsspID);
        mSignImg = DeviceStore.getCipherInfo(activity,
                "KEY_SIGN_IMAGE" + mMsspID);
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = DialogUtils.showProcessDialog(activity, "签名中...");

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {

			// An empty PIN fails without calling signDocu.
			if (StringUtils.isEmpty(mUserPin)) {
				mError = "请输入6-12位PIN码";
				return false;
			}

			// The signature is held in a field so that onPostExecute can return it on the UI
			// thread.
			mSignResult = SignDataUtil.signDocu(mMsspID, mDocuId, mUserPin,
                    mToken, mSignImg);
        } catch (SignetException e) {
            mError = e.getMessage();
            return false;
        }
        return true;
    }

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

        DialogUtils.closeProcessDialog(mProgressDialog);
		if (result) {
			// On success, the signature and the stored RSA signing certificate are returned along
			// with the document ID and code 0000.
			String RSASignCert = DeviceStore.getCipherInfo(activity,"RSA_SIGN_CERT"+mMsspID);
			new CommonSigner(activity).msspBack(mSignResult, RSASignCert, mDocuId,
					"0000", RequestCode.RESQ_SIGN_DOCU);

		} else {

			String msg = mError;
			View.OnClickListener posListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.closeSelectWindow();
					// Retry closes the window and reopens the keyboard for the same document and
					// function. It reads the token from storage again rather than reusing mToken.
					KeyBoardUtils.showNumKeyBoard(null, mMsspID, webView,
							activity, null, DeviceStore.getCipherInfo(activity,
									"KEY_ACCESS_TOKEN" + mMsspID),
							RequestCode.RESQ_SIGN_DOCU, mFunction, mDocuId, null, null);
				}
			};

			View.OnClickListener negListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.closeSelectWindow();
					DialogUtils.closeTipWindow();
					// Cancel reports an empty signature and an empty certificate with code E0006
					// for the document ID.
					new CommonSigner(activity).msspBack("", "", mDocuId,
							"E0006", RequestCode.RESQ_SIGN_DOCU);

				}
			};
			// An error message containing the words for frozen or locked offers only cancel; any
			// other error also offers retry.
			if (!msg.contains("冻结") && !msg.contains("锁定"))
				DialogUtils.showMsg(activity, "提示", msg, "重试", posListener, "取消",
						negListener);
			else
				DialogUtils.showMsg(activity, "提示", msg, "取消", negListener);

		}
	}
}
