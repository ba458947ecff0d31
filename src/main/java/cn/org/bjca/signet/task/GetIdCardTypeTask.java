/*
 * Checks a user's ID card type against the types the server's app configuration allows, and on
 * success starts device activation with the user's name, ID number and type. onPreExecute shows a
 * progress dialog, and doInBackground fetches the configuration and decides. onPostExecute closes
 * the dialog and either chains ActiveDeviceTask or shows the error kept in errMsg.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.UserInfo;
import cn.org.bjca.signet.helper.protocol.GetIdCardTypeRequest;
import cn.org.bjca.signet.helper.protocol.GetIdCardTypeResponse;
import cn.org.bjca.signet.helper.protocol.IdCardTypeResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

public class GetIdCardTypeTask extends AsyncTask<Void, Void, Boolean> {

	private GetIdCardTypeRequest request;

	private GetIdCardTypeResponse response;

	private ProgressDialog progressDialog;

	private Context mContext;
	
	private WebView mContentWebView;

	private String mName;

	private String mIdCardType;

	private String mIdCardNumber;

	/**
	 * Starts empty and is not always set on failure: an empty type list returns false without
	 * touching it, so the prompt shows an empty text.
	 */
	private String errMsg = "";

	private String appConfig = "";
	
	private int mIntentRequestCode;

	/**
	 * mContext must be an Activity, because the failure prompt casts it.
	 */
	public GetIdCardTypeTask(Context mContext,
			String mName, String mIdCardType,
			String mIdCardNumber,
			int mIntentRequestCode,
			WebView mContentWebView) {
		this.mContext = mContext;
		this.mName = mName;
		this.mIdCardType = mIdCardType;
		this.mIdCardNumber = mIdCardNumber;
		this.mIntentRequestCode = mIntentRequestCode;
		this.mContentWebView = mContentWebView;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = DialogUtils.showProcessDialog(mContext, "请稍候");
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		
		if(isCancelled()){
			return false;
		}
		
		request = new GetIdCardTypeRequest();
		request.setAppId(DeviceStore.getCipherInfo(mContext, "KEY_APP_ID"));
		request.setVersion("2.0");
		try {
			// The app configuration is fetched from m2/getappconfig with only the app id and
			// version 2.0 in the request.
			response = HTTPUtils.postRequest("m2/getappconfig",
					JSONUtils.Object2JSON(request),
					GetIdCardTypeResponse.class);
			if (response.getErrCode().equalsIgnoreCase("0")) {
				// The configuration arrives as a JSON string inside the response and is parsed a
				// second time to reach the ID card type list.
				IdCardTypeResponse resp = JSONUtils.JSON2Object(response.getAppConfig(), IdCardTypeResponse.class);
				List<IdCardTypeResponse.IdCardTypeInfo> idCardTypeList = resp.getIdcardType();
				if (idCardTypeList != null) {
					boolean isFlag = false;
					// The result is true if any entry's type equals mIdCardType ignoring case,
					// whatever its position. With types [A, B] and input b, the first pass sets
					// the error text and the second sets the flag, so true is returned and the
					// text goes unused.
					for(int i=0; i<idCardTypeList.size(); i++) {
						if(mIdCardType.equalsIgnoreCase(idCardTypeList.get(i).getType())) {
							isFlag = true;
						} else {
							errMsg = "证件类型有误";
						}
					}
					return isFlag;
				} else {
					errMsg = "获取服务器证件类型列表为空";
					return false;
				}
			} else {
				errMsg = response.getErrMsg();
				return false;
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean isFlag) {
		DialogUtils.closeProcessDialog(progressDialog);
		// On success a UserInfo holding name, ID number and type is handed to ActiveDeviceTask,
		// along with the same WebView and request code.
		if (isFlag) {
			UserInfo param = new UserInfo(); 
			param.setName(mName);
			param.setIdCard(mIdCardNumber);
			param.setIdCardType(mIdCardType);
			
			ActiveDeviceTask instance = new ActiveDeviceTask(mContext,
					mContentWebView,
					param,
					mIntentRequestCode);
			instance.execute(new Void[]{null});
			
		} else {
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signet = new CommonSigner(mContext);
					// Closing the error prompt reports E0006 with the original request code
					// through msspBack.
					signet.msspBack("","","","E0006",mIntentRequestCode);
				}
			};
			DialogUtils.showMsg((Activity) mContext, "提示", errMsg, "确定",
					onClickListener);
		}
		super.onPostExecute(isFlag);
	}

}
