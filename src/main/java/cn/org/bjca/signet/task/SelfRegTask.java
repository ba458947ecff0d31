/*
 * Registers a new user with the server and chains straight into auth-code registration.
 * doInBackground posts the app id and the given user info to m2/selfreg. On success, onPostExecute
 * stores the user's name under the msspID the server returned. It then starts a
 * RegwithAuthCodeTask with the returned auth code, device info, user type PERSONAL, and the same
 * WebView and requestCode. On failure, it shows the error with a close button that reports E0004.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.SelfRegUserInfo;
import cn.org.bjca.signet.helper.protocol.RegwithAuthCodeRequest;
import cn.org.bjca.signet.helper.protocol.SelfRegRequest;
import cn.org.bjca.signet.helper.protocol.SelfRegResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class SelfRegTask extends AsyncTask<Void, Void, Boolean> {
	
	private ProgressDialog pDialog;

	private SelfRegRequest	request;
	private SelfRegResponse	response;
	private String errMsg;
	private SelfRegUserInfo selfRegUserInfo;
	private Context context;
	private WebView webView;
	private int requestCode;
	
	/**
	 * Being private, this constructor forces callers to supply context, user info, request code
	 * and WebView.
	 */
	private SelfRegTask(){
		
	}
	
	/**
	 * context is cast to Activity when showing the failure message, so it must be an Activity.
	 */
	public SelfRegTask(Context context, SelfRegUserInfo selfRegUserInfo, int requestCode, WebView webView){
		this.context = context;
		this.selfRegUserInfo = selfRegUserInfo;
		this.webView = webView;
		this.requestCode = requestCode;
	}

    @Override
    protected void onPreExecute() {
	super.onPreExecute();
	pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
    }

    @Override
	protected Boolean doInBackground(Void... arg0) {
    	request = new SelfRegRequest();
    	request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
    	request.setUserInfo(selfRegUserInfo);
    	try {
			response = HTTPUtils.postRequest("m2/selfreg", JSONUtils.Object2JSON(request), SelfRegResponse.class);
			// Only errCode "0" counts as success; otherwise the server's errMsg is kept for the
			// dialog.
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

    @Override
    protected void onPostExecute(Boolean success) {
	DialogUtils.closeProcessDialog(pDialog);
	if (success) {
		// response is only read on the success path, where the post returned an errCode "0"
		// response.
		DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + response.getMsspID(), request.getUserInfo().getName());
		
		RegwithAuthCodeRequest regRequest = new RegwithAuthCodeRequest();
		regRequest.setAppId(request.getAppId());
		regRequest.setAuthCode(response.getAuthCode());
		regRequest.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
		regRequest.setUserType("PERSONAL");
		RegwithAuthCodeTask task = new RegwithAuthCodeTask(context, regRequest, webView, requestCode);
		// The follow-up task is started from the UI thread, so the progress dialog is already
		// closed when it begins.
		task.execute((Void) null);
	} else {
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.closeTipWindow();
				CommonSigner common = new CommonSigner(context);
				common.msspBack("", "", "", "E0004",requestCode);
			}
		};
		DialogUtils.showMsg((Activity)context, "提示", errMsg, "关闭", backListener);
	}
	super.onPostExecute(success);
    }
	
}
