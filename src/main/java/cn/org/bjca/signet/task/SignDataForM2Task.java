/*
 * Runs the second step of a group signing in the background. It takes the entered PIN and the
 * sign-init response and asks SignDataUtil.signDataFinish for the signed entries. Back on the UI
 * thread, it either hands them to the calling app through CommonSigner or shows a toast. On
 * failure it shows a dialog: retry reopens PIN or confirm entry, and back reports E0001.
 * onPreExecute, doInBackground and onPostExecute run in AsyncTask order and pass results through
 * fields.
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
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.keyboard.KeyBoardUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

public class SignDataForM2Task extends AsyncTask<Void, Void, Boolean>{
	
    private String signDataGroupId;
	
	private String mToken = null;
	
	private List<SignDataInfos> response;
	
	private ProgressDialog mProgressDialog;
	
	private Activity activity = null;
	
	private String mErrMsg;
	
	private UserSignInitResponse mSignInitBean;
	
	private String mUserPin;
	
	private String msspID;
	
	private WebView contentWebView;
	
	private int mIntentRequestCode;
	
	/**
	 * The init response supplies the entries, data type, algorithm policy and sign type that both
	 * doInBackground and the retry path read.
	 */
	public SignDataForM2Task(Activity activity,
			String userPin, String msspID,
			String token,UserSignInitResponse response,WebView wv,int intentRequestCode,
			String signDataGroupId) {
		super();
		this.mToken = token;
		this.mSignInitBean = response;
		this.activity = activity;
		this.mUserPin = userPin;
		this.msspID = msspID;
		this.contentWebView = wv;
		this.mIntentRequestCode = intentRequestCode;
		this.signDataGroupId = signDataGroupId;
	}
	
	public SignDataForM2Task() {
		super();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		DialogUtils.closeProcessDialog(mProgressDialog);
		try{
			// An empty PIN fails before any signing call and sets the text the failure dialog
			// shows. A SignetException from signDataFinish fails the same way, with its own
			// message.
			if (StringUtils.isEmpty(mUserPin)){
				mErrMsg="请输入6-12位口令";
				return false;
			}else {
				response = SignDataUtil.signDataFinish(mSignInitBean.getSignDataInfos(), msspID, mSignInitBean.getDataType(),
						mSignInitBean.getAlgoPolicy(), mSignInitBean.getSignType(), mUserPin, signDataGroupId,mToken);
			}
		}catch (SignetException e){
			mErrMsg=e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		DialogUtils.closeProcessDialog(mProgressDialog);
		
		if (result) {
			// Both stored flags are cleared only after a successful signing; the failure path
			// leaves them untouched.
			DeviceStore.setPlainInfo(activity, "KEY_NO_CERT_FLAG", "");
			DeviceStore.setPlainInfo(activity, "KEY_TMP_PIN", "");
			// The result goes back through CommonSigner only when there is a group id and the
			// request code is not -1; otherwise the user just sees a toast. Only
			// RESQ_SIGN_GROUP_WITHPIN passes the PIN along; every other code passes an empty
			// string.
			if (!StringUtils.isEmpty(signDataGroupId) && mIntentRequestCode!=-1) {
				//签名返回app处理
				if(mIntentRequestCode == RequestCode.RESQ_SIGN_GROUP_WITHPIN){
					new CommonSigner(activity).signDataBackForM2(msspID, mIntentRequestCode,
							mSignInitBean.getAlgoPolicy(), response,
					   			mSignInitBean.getSignType(), signDataGroupId, mUserPin);
				}else{
					new CommonSigner(activity).signDataBackForM2(msspID, mIntentRequestCode,
							mSignInitBean.getAlgoPolicy(), response,
					   			mSignInitBean.getSignType(), signDataGroupId, "");
				}
			}else {
				Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
			}
		}else {
			// 按钮操作封装
			View.OnClickListener replyConnection=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hides the clicked button's grandparent, so the button must sit two
					// LinearLayouts deep or these casts throw.
					LinearLayout linearLayout1 = (LinearLayout) view.getParent();
					LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getParent();
					linearLayout2.setVisibility(View.INVISIBLE);
					
					// AUTH signings are retried through a confirm dialog with no PIN. Every other
					// sign type reopens the numeric keyboard for the userSignDataFinish step, with
					// the same group id and init response.
					if(mSignInitBean.getSignType().equalsIgnoreCase("AUTH")){
						DialogUtils.showConfirmDlg(msspID, contentWebView, activity,null, mToken,
				    			mIntentRequestCode,signDataGroupId,mSignInitBean,null);
					}else{
						KeyBoardUtils.showNumKeyBoard(null, msspID, contentWebView, activity,null,
								mToken,mIntentRequestCode,"userSignDataFinish",signDataGroupId,
								mSignInitBean,null);
					}
				}
			};
			View.OnClickListener backConnection=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both branches close the window; only a request code other than -1 also
					// answers the caller with status E0001 and the group id.
					if (mIntentRequestCode!=-1) {
						DialogUtils.closeSelectWindow();
						new CommonSigner(activity).msspBack("",
								"", signDataGroupId, "E0001",
								mIntentRequestCode);
					}else {
						DialogUtils.closeSelectWindow();
					}
				}
			};
			DialogUtils.showMsg(activity, "提示", mErrMsg, "重试", replyConnection, "返回", backConnection);
		}
	}
	
}
