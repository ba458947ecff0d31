/*
 * Signs one data job in the background with the user's PIN, then hands the signature back to the
 * calling app or shows a toast. doInBackground stores the signature and any error in fields, and
 * onPostExecute reads them after AsyncTask returns to the UI thread. On failure a dialog offers
 * retry, which picks a PIN dialog or a confirm dialog from the stored app policy. It also offers
 * back, which reports E0001 to the caller.
 */
package cn.org.bjca.signet.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

@SuppressLint("NewApi")
public class SignDataTask extends AsyncTask<Void, Void, Boolean>{

	private String userMmspID;
	private Activity activity;
	private String mSignature;
	private UserGetSignDataResponse signDataBean;
	private ProgressDialog progressDialog;
	private WebView contentWebView;
	private String mToken;
	private String mUserPin;
	private int mIntentRequestCode;
	private String mSignType;
	private String mErrMsg;
	
	public SignDataTask() {
		super();
	}
	
	/**
	 * signDataBean carries the job id, data, data type, algorithm policy and sign type that
	 * SignDataUtil.signData receives. A request code of -1 keeps both the success and back paths
	 * from sending anything through CommonSigner.
	 */
	public SignDataTask(String userMmspID, WebView contentWebView, Activity activity, 
			UserGetSignDataResponse signDataBean, String mToken,
			int mIntentRequestCode,String mUserPin) {
		super();
		this.userMmspID = userMmspID;
		this.signDataBean = signDataBean;
		this.contentWebView = contentWebView;
		this.mToken = mToken;
		this.mUserPin = mUserPin;
		this.mIntentRequestCode = mIntentRequestCode;
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPreExecute() {  
		super.onPreExecute();  
		progressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		try{
			// An empty PIN fails without signing. Otherwise the returned signature is kept for
			// onPostExecute, and a SignetException becomes the message the failure dialog shows.
			if (StringUtils.isEmpty(mUserPin)){
				mErrMsg="请输入6-12位口令";
				return false;
			}else {
				mSignType = signDataBean.getSignType();
				mSignature = SignDataUtil.signData(userMmspID, mToken, signDataBean.getAlgoPolicy(), 
						signDataBean.getSignDataJobID(), signDataBean.getData(), mUserPin, signDataBean.getDataType(), 
						signDataBean.getSignType());
			}
			
		} catch (SignetException e) {
			mErrMsg=e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		DialogUtils.closeProcessDialog(progressDialog);
		if(result){
			DeviceStore.setPlainInfo(activity, "KEY_NO_CERT_FLAG", "");
			DeviceStore.setPlainInfo(activity, "KEY_TMP_PIN", "");
			// A result is returned only when the job has an id and the request code is not -1. The
			// signature is sent with the job's algorithm policy, sign type and job id.
			if(!StringUtils.isEmpty(signDataBean.getSignDataJobID()) && mIntentRequestCode!=-1){
				new CommonSigner(activity).signDataBack(userMmspID, mIntentRequestCode,
						signDataBean.getAlgoPolicy(), mSignature, signDataBean.getSignType(), signDataBean.getSignDataJobID());
		   	}else{
		   		Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
		   	}
		}else {
			// 按钮操作封装
			View.OnClickListener replyConnection=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtils.closeSelectWindow();
					// The app policy is read from the cipher store and parsed on every retry
					// press, so a policy saved after the failure is the one used.
					AppPolicy appPolicyResponse = JSONUtils.JSON2Object(DeviceStore.getCipherInfo(activity, "APP_POLICY"), AppPolicy.class);
					List<CertPolicy> policys = appPolicyResponse.getCertPolicys();
					// A policy entry matches when the job's algorithm policy contains the entry's
					// algorithm or the sign types are equal ignoring case. Each matching entry
					// opens its own dialog: USE_PIN the PIN dialog, NO_PIN the confirm dialog, any
					// other value nothing. So two matches open two dialogs, and no match opens
					// none.
					if (policys.size()!=0) {
						for (CertPolicy certPolicy : policys) {
							if (signDataBean.getAlgoPolicy().contains(certPolicy.getAlgoPolicy())  ||
									signDataBean.getSignType().equalsIgnoreCase(certPolicy.getSignType())) {
								if (certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
									new CommonSigner(activity).showSignDialog(userMmspID, signDataBean, "",
											contentWebView, mToken, mIntentRequestCode,"",null,null);
								}else if (certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
									DialogUtils.showConfirmDlg(userMmspID, contentWebView, activity,
											signDataBean, mToken, mIntentRequestCode,"",null,null);
								}
							}
						}
					}else {
						// With no policies stored, AUTH jobs go to the confirm dialog and all
						// other sign types to the PIN dialog.
						if(signDataBean.getSignType().equalsIgnoreCase("AUTH")){
							DialogUtils.showConfirmDlg(userMmspID, contentWebView, activity,signDataBean, mToken,
					    			mIntentRequestCode,"",null,null);
						}else{
							new CommonSigner(activity).showSignDialog(userMmspID, signDataBean, "",
									contentWebView, mToken, mIntentRequestCode,"",null,null);
						}
					}
				}
			};
			View.OnClickListener backConnection=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The selection window closes either way; a request code other than -1 also
					// sends E0001 with the job id to the caller.
					if (mIntentRequestCode!=-1) {
						DialogUtils.closeSelectWindow();
						new CommonSigner(activity).msspBack("",
								"", signDataBean.getSignDataJobID(), "E0001",
								mIntentRequestCode);
					}else {
						DialogUtils.closeSelectWindow();
					}
				}
			};
			DialogUtils.showMsg(activity, "提示", mErrMsg, "重试", replyConnection,"返回", backConnection);
		}
	}

}
