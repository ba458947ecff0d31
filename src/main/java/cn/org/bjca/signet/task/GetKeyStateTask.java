/*
 * Asks the server in the background for the state of the user's key, then either opens the
 * sign-document dialog or ends the flow with an error code. doInBackground reads the stored access
 * token for msspId, posts it, and keeps the response or an error message in fields. onPostExecute
 * reads those fields on the UI thread. A locked key or a failed request shows a one-button dialog
 * whose button returns to the caller through CommonSigner.msspBack, with E0001 for a lock and
 * E0006 for a failure.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.GetKeyStateRequest;
import cn.org.bjca.signet.helper.protocol.GetKeyStateResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.main.MSSPMainActivity;

public class GetKeyStateTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private GetKeyStateRequest request;
	private GetKeyStateResponse response;
	private String signId;
	private String msspId;
	private WebView webView;
	private String errMsg;

	private String mSignImage;
	private int requestCode;

	/**
	 * Makes the no-argument form unusable from outside, so every task carries its context, ids,
	 * image and request code.
	 */
	private GetKeyStateTask() {

	}
	
	public GetKeyStateTask(Context context, String msspId, String signId,
			WebView webView,String mSignImage, int requestCode) {
		this.context = context;
		this.msspId = msspId;
		this.signId = signId;
		this.webView = webView;
		this.mSignImage = mSignImage;
		this.requestCode = requestCode;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		request = new GetKeyStateRequest();
		// The access token is stored separately for each account, under KEY_ACCESS_TOKEN followed
		// by msspId.
		request.setAccessToken(DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspId));
        try {
			response = HTTPUtils.postRequest("m2/getuserkeystate", JSONUtils.Object2JSON(request), GetKeyStateResponse.class);
			
			// Any error code other than "0" (case ignored) fails the task with the server's
			// message; a thrown exception fails it with the exception's message.
			if(!response.getErrCode().equalsIgnoreCase("0")){
				errMsg = response.getErrMsg();
				return false;
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			return false;
		}
        
		
		return true;
	}

	protected void onPostExecute(Boolean ret) {
		if(ret){
			// Only a state of PIN_LOCKED blocks signing; any other state goes on to the document
			// dialog with the values given to the constructor.
			if(response.getState().equalsIgnoreCase("PIN_LOCKED")){	
				errMsg = "密钥已冻结\n请" + AndroidUtils.showLockTime(response.getLockTime()) + "后重试";
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.closeTipWindow();
						CommonSigner signer = new CommonSigner(context);
						signer.msspBack("", "", "", "E0001", requestCode);
					}
				};
				// In this branch the context must be an MSSPMainActivity, while the failure branch
				// below needs only an Activity.
				DialogUtils.showMsg((MSSPMainActivity)context, "提示", errMsg, "取消", listener);
			}else{
				CommonSigner signer = new CommonSigner(context);
				signer.showSignDocuDialog(msspId, signId, webView, mSignImage, requestCode);
			}
		}else{
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signer = new CommonSigner(context);
					signer.msspBack("", "", "", "E0006", requestCode);
				}
			};
			DialogUtils.showMsg((Activity)context, "提示", errMsg, "关闭", listener);
		}

		super.onPostExecute(ret);
	}

}
