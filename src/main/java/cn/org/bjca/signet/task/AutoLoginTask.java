/*
 * Logs in again for a known account without an OTP and, when the original request was a group
 * signing with PIN, continues straight into that signing task. onPreExecute builds the request on
 * the UI thread from values stored per msspID, and doInBackground posts it. onPostExecute then
 * either stores the returned token, name and signature image under msspID-suffixed keys or shows a
 * fixed network-failure prompt.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.core.Signet;
import cn.org.bjca.signet.helper.bean.ParamAutoLoginRequest;
import cn.org.bjca.signet.helper.bean.ParamAutoLoginResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class AutoLoginTask extends AsyncTask<Void,Void,Boolean> {

	private ParamAutoLoginRequest autoLoginReq;
	
	/**
	 * Starts as an empty response so the catch block has an object to record the exception message
	 * in when the post fails.
	 */
	private ParamAutoLoginResponse autoLoginResp = new ParamAutoLoginResponse();
	
	private Signet iSignet;
	
	private String msspID;
	
	private String signJobId;
	
	private String userPin;
	
	private String appId;
	
	private Context context;
	
	private static String mErrMsg;
	
	private int intentRequestCode;

	public AutoLoginTask(Context context,
			String msspID,
			String signJobId, String userPin,
			int intentRequestCode,
			String appId){
		this.context = context;
		this.msspID = msspID;
		this.intentRequestCode = intentRequestCode;
		this.signJobId = signJobId;
		this.userPin = userPin;
		this.appId = appId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		iSignet = new Signet(context);
		autoLoginReq = new ParamAutoLoginRequest();
		// The mobile number comes from the property keyed KEY_USER_MOBILE plus msspID, and the OTP
		// is left empty for this login.
		autoLoginReq.setMobile(iSignet.getProperty("KEY_USER_MOBILE" + msspID));
		autoLoginReq.setMsspID(msspID);
		autoLoginReq.setOtp("");
		autoLoginReq.setVersion("2.0");
		autoLoginReq.setDeviceInfo(iSignet.getDeviceInfo());
		autoLoginReq.setAppId(appId);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
            // Here the request object is passed as is, rather than pre-serialized to JSON as in
            // the other tasks.
            autoLoginResp = HTTPUtils.postRequest("m2/userlogin", autoLoginReq, ParamAutoLoginResponse.class);
        } catch (Exception e) {
        	autoLoginResp.setErrMsg(e.getMessage());
        }
		
		// Success means an error code of "0", case ignored; the result decides which branch
		// onPostExecute takes.
		return autoLoginResp.getErrCode().equalsIgnoreCase("0");
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		if (isSuccess) {
			iSignet.setProperty("KEY_MSSP_ID", msspID);
			iSignet.setProperty("KEY_ACCESS_TOKEN" + msspID, autoLoginResp.getAccessToken());
			iSignet.setProperty("KEY_USER_NAME" + msspID, autoLoginResp.getUserName());
			iSignet.setProperty("KEY_SIGN_IMAGE" + msspID, autoLoginResp.getSignImage());
			
			// Only RESQ_SIGN_GROUP_WITHPIN continues into a signing task; for any other request
			// code a successful login ends here with nothing further started.
			if(intentRequestCode == RequestCode.RESQ_SIGN_GROUP_WITHPIN){
				// The token is read back through DeviceStore under the key KEY_ACCESS_TOKEN plus
				// msspID. It is then passed, together with the job id and user PIN, to the next
				// task.
				String mToken = DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID);
				SignDataWithPinInitDataForM2Task instance = new SignDataWithPinInitDataForM2Task(context,
						mToken,
						signJobId, userPin, msspID, intentRequestCode);
				instance.execute(new Void[]{null});
			}
		} else {
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signet = new CommonSigner(context);
					signet.msspBack("","","","E0006",intentRequestCode);
				}
			};
			// The prompt text is fixed instead of taken from the response, and closing it reports
			// E0006 with the original request code.
			DialogUtils.showMsg((Activity) context, "提示", "网络连接失败", "确定",
					onClickListener);
		}
		super.onPostExecute(isSuccess);
	}
	
}
