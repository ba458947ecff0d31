/*
 * Finishes a signing job with the user's PIN off the UI thread, then reports the outcome.
 * doInBackground passes the job's sign data, data type, algorithm, sign type, group id and token
 * from the AddSignDataJobResponse to SignDataUtil.signDataFinish. On success, onPostExecute clears
 * the temporary no-cert flag and PIN. It then shows a toast, or hands the signed results to
 * CommonSigner.signDataBackForM2. On failure, a dialog offers retry, which reopens the confirm
 * dialog for AUTH jobs or the numeric keyboard otherwise, and back, which reports E0001 when a
 * request code was given.
 */
package cn.org.bjca.signet.task;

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
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.keyboard.KeyBoardUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

/**
 * 签名线程，需要传入用户PIN
 */
public class SignAddDataJobForM2Task extends AsyncTask<Void, Void, Boolean> {
	private String mToken = null;
	private Activity activity = null;
	private AddSignDataJobResponse mSignAddDataBean;
	private ProgressDialog mProgressDialog;
	private String msspID;
	private String mUserPin;
	private String mErrMsg;
	private String mSignType;
	private WebView contentWebView;
	private int mIntentRequestCode;
	private String signDataGroupId;
	private List<SignDataInfos> response;

	/**
	 * With this constructor every field stays null, and mSignAddDataBean is dereferenced once a
	 * non-empty PIN reaches doInBackground.
	 */
	public SignAddDataJobForM2Task() {
		super();
	}

	public SignAddDataJobForM2Task(Activity activity, String userPin,
			String msspID, String token,
			AddSignDataJobResponse signAddDataBean, WebView contentWebView,
			int intentRequestCode, String signDataGroupId) {
		super();

		this.mToken = token;
		this.mSignAddDataBean = signAddDataBean;
		// The sign type is copied with a null check so the retry listener can pick its path
		// without touching the bean.
		this.mSignType = signAddDataBean != null ? signAddDataBean.getSignType() : null;
		this.activity = activity;
		this.mUserPin = userPin;
		this.msspID = msspID;
		this.contentWebView = contentWebView;
		this.mIntentRequestCode = intentRequestCode;
		this.signDataGroupId = signDataGroupId;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// 请稍候...签名中
		this.mProgressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {

			// An empty PIN fails before any signing is attempted; the message asks for a 6–12
			// character PIN.
			if (StringUtils.isEmpty(mUserPin)) {
				this.mErrMsg = "请输入6-12位口令";
				return false;
			} else {

				// The signed results are kept in response for signDataBackForM2 in onPostExecute.
				response = SignDataUtil.signDataFinish(
						mSignAddDataBean.getSignDataInfos(), this.msspID,
						mSignAddDataBean.getDataType(),
						mSignAddDataBean.getAlgoPolicy(),
						mSignAddDataBean.getSignType(), this.mUserPin,
						this.signDataGroupId, this.mToken);

				return true;
			}

		} catch (SignetException e) {
			// A SignetException becomes the dialog message; other exceptions are not caught here.
			this.mErrMsg = e.getMessage();
			return false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		DialogUtils.closeProcessDialog(mProgressDialog);
		if (result) {
			// 清除签名后保存的信息
			DeviceStore.setPlainInfo(activity,
					"KEY_NO_CERT_FLAG", "");
			// Both plain-stored values are blanked after signing succeeds.
			DeviceStore.setPlainInfo(activity,
					"KEY_TMP_PIN", "");

			// No group id, or a request code of -1, means no caller is waiting for a result, so
			// only a toast is shown.
			if (StringUtils.isEmpty(signDataGroupId)
					|| mIntentRequestCode == -1) {
				// 签名完成！
				Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
			} else {
				CommonSigner commonSigner = new CommonSigner(activity);
				commonSigner.signDataBackForM2(
						this.msspID, mIntentRequestCode, mSignAddDataBean.getAlgoPolicy(), response,mSignAddDataBean.getSignType(),signDataGroupId);
			}
		} else {
			View.OnClickListener retryListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LinearLayout) ((LinearLayout) v.getParent()).getParent())
							.setVisibility(View.INVISIBLE);
					if ("AUTH".equalsIgnoreCase(mSignType)) {
						DialogUtils.showConfirmDlg(msspID,
								contentWebView, activity, null, mToken,
								mIntentRequestCode, signDataGroupId, null,
								mSignAddDataBean);
					} else {
						// "userSignDataFinish" is passed along so the keyboard flow re-runs this
						// signing step with the same job data.
						KeyBoardUtils.showNumKeyBoard(null,
								msspID, contentWebView, activity, null,
								mToken, mIntentRequestCode, "userSignDataFinish",
								signDataGroupId, null,
								mSignAddDataBean);
					}
				}
			};
			View.OnClickListener backListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A request code of -1 means no caller is waiting for a result, so the window
					// is only closed; otherwise E0001 is reported with the group id.
					if (mIntentRequestCode != -1) {

						DialogUtils.closeSelectWindow();
						CommonSigner common = new CommonSigner(activity);
						common.msspBack("", "", signDataGroupId, "E0001",
								mIntentRequestCode);
					} else {
						DialogUtils.closeSelectWindow();
					}
				}
			};
			// 提示 返回 重试
			DialogUtils.showMsg(activity, "提示", mErrMsg, "重试", retryListener, "返回",
					backListener);

		}

	}

}
