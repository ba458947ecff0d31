/*
 * Registers a user account with the server in the background and, on success, stores the returned
 * credentials and hands the full response to the page in the WebView. onPreExecute shows a
 * progress dialog. doInBackground builds and posts the request and records an error message on any
 * failure. onPostExecute closes the dialog and either saves the result or shows an error prompt.
 * The response and errMsg fields carry the outcome from the background step to the UI step, so
 * they only hold values after doInBackground has run.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.RegWithUserAccountRequest;
import cn.org.bjca.signet.helper.protocol.RegWithUserAccountResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.invoke.SignetFactory;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.HashMap;
import java.util.Map;

public class AnonymousRegTask extends AsyncTask<Void, Void, Boolean>{

	private RegWithUserAccountRequest request;
	
	private RegWithUserAccountResponse response;
	
	private Context context;
	
	private ProgressDialog progressDialog;
	
	private String userID;
	
	private String userAuthCode;
	
	private String errMsg;
	
	private WebView webView;
	
	private int requestCode;
	
	private AnonymousRegTask(){};
	
	/**
	 * context must be an Activity for the failure branch, which casts it to show the message
	 * dialog; requestCode is only used to report the failure back through msspBack.
	 */
	public AnonymousRegTask(Context context,
			String userID,
			String userAuthCode,
			WebView webView,
			int requestCode){
		this.context = context;
		this.userID = userID;
		this.userAuthCode = userAuthCode;
		this.webView = webView;
		this.requestCode = requestCode;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = DialogUtils.showProcessDialog(this.context, "请稍候");
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {
		request = new RegWithUserAccountRequest();
		request.setAuthCode(userAuthCode);
		request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
		request.setVersion("2.0");
		// The user info map carries a single entry, the account ID under the USER_ACCOUNT key.
		Map<String ,String>map = new HashMap<String ,String>();
		map.put("USER_ACCOUNT", userID);
		request.setUserInfo(map);
		request.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
		try {
            // The request is serialized to JSON before posting to m2/regwithuseraccount. Any
            // exception from serialization, the network call, parsing or the error-code check
            // below lands in the catch, and its message becomes errMsg.
            response = HTTPUtils.postRequest("m2/regwithuseraccount", JSONUtils.Object2JSON(request), RegWithUserAccountResponse.class);
            // Only an error code of "0", case ignored, counts as success; any other code keeps the
            // server's message for the prompt shown in onPostExecute.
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
	protected void onPostExecute(Boolean succ) {
		// The progress dialog is closed before branching, so it is gone on both the success and
		// the error path.
		DialogUtils.closeProcessDialog(progressDialog);
		if(succ){
			// On success the account, its token, name and policy are kept for the activation, and
			// the whole response is serialized back to JSON and handed to the WebView through
			// "setregWithUserAccountResponse".
			DeviceStore.setCipherInfo(context, "APP_POLICY", response.getAppPolicy());
			DeviceStore.setCipherInfo(context, "KEY_MSSP_ID", response.getMsspID());
			// Token and name are stored under keys suffixed with the returned msspID, so an msspID
			// of M1 gives KEY_ACCESS_TOKENM1, while KEY_MSSP_ID holds the msspID itself.
			DeviceStore.setCipherInfo(context, "KEY_ACCESS_TOKEN" + response.getMsspID(), response.getAccessToken());
			DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + response.getMsspID(), response.getName());
			SignetFactory instance = new SignetFactory(context,webView);
			String instr = JSONUtils.Object2JSON(response);
			instance.invoke("setregWithUserAccountResponse", instr);
		} else{
			// Closing the prompt reports failure code E0006 with the original requestCode through
			// msspBack, with empty values for the other fields.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signet = new CommonSigner(context);
					signet.msspBack("","","","E0006",requestCode);
				}
			};
			DialogUtils.showMsg((Activity)context, "提示", errMsg, "关闭", listener);
		}
		super.onPostExecute(succ);
	}
	
}
