/*
 * Prepares a signing operation: it checks that a token and a local certificate exist, queries the
 * key state, fetches the data to sign, then decides on the UI thread how the user confirms it. The
 * request code picks one of three server calls. The login, sign, group and QR codes fetch
 * sign-init data, RESQ_ADD_SIGN creates a new sign-data job, and every other code fetches plain
 * sign data; only the matching response field is filled. onPostExecute repeats the same grouping
 * to read that response, so the code lists in both methods have to stay identical. With the
 * no-cert flag off it opens a PIN dialog or a confirm dialog, chosen by the stored app policy or
 * by the sign type. With the flag on it starts signing directly with the stored temporary PIN.
 */
package cn.org.bjca.signet.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.GetKeyStateResponse;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

/**
 * 获取数据相关数据
 */
@SuppressLint("NewApi") 
public class GainOrgDataTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * On success exactly one of these three responses is set by doInBackground, chosen by the
	 * request code; the others stay null and are only read on their own branches.
	 */
	private UserGetSignDataResponse getSignDataResp;
	
	private UserSignInitResponse getSignInitDataResp;
	
	private AddSignDataJobResponse getAddSignDataJobResp;
	
	/**
	 * Result of the key state query; only its state and lock time are read.
	 */
	private GetKeyStateResponse response = new GetKeyStateResponse();

	private String mSignJobId;

	private String mToken;

	private int mIntentRequestCode;

	private ProgressDialog progressDialog;
	
	private String msspID;
	
	private Activity mActivity;
	
	private WebView contentWebView;
	
	private String errMsg;
	
	/**
	 * When true, or when the stored plain KEY_NO_CERT_FLAG is NO_CERT, onPostExecute skips all
	 * dialogs and signs at once with the stored temporary PIN.
	 */
	private boolean noCertFlag;
	
	private String mDataType;
	private String mSignType;
	private String mAlgoPolicy;
	private String mMemo;
	/**
	 * For RESQ_LOGIN and RESQ_SIGN this is overwritten with the job id in doInBackground, so every
	 * later step sees the job id as the group id.
	 */
	private String mSignDataGroupId;
	private List<SignDataInfos> mDataInfos;
	
	/**
	 * Sign type of the fetched data, set in doInBackground. When no app policy is stored it
	 * chooses between the confirm dialog (AUTH) and the PIN dialog.
	 */
	private String signType;
	
	public GainOrgDataTask() {
	}

	/*********
	 * 
	 * @param msspId
	 *            MSSPID
	 * @param activity
	 *            获取Activity
	 * @param token
	 *            获取Token
	 * @param signJobId
	 *            获取签名任务ID
	 * @param intentrequestCode
	 *            获取InienrequestCode
	 * @param contentWebView
	 *            获取ContentWebView
	 */
	public GainOrgDataTask(boolean noCertFlag,
			String msspId, Activity activity,
			String token,
			String signJobId,
			int intentrequestCode,
			WebView contentWebView, 
			List<SignDataInfos> dataInfo, String algoPolicy, String dataType, String signType, String memo,
			String signDataGroupId) {
		this.msspID = msspId;
		this.mToken = token;
		this.mSignJobId = signJobId;
		this.mIntentRequestCode = intentrequestCode;
		this.mActivity = activity;
		this.contentWebView = contentWebView;
		this.noCertFlag = noCertFlag;
		this.mDataInfos = dataInfo;
		this.mAlgoPolicy = algoPolicy;
		this.mDataType = dataType;
		this.mSignType = signType;
		this.mMemo = memo;
		this.mSignDataGroupId = signDataGroupId;
	}

	@SuppressLint("NewApi") 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = DialogUtils.showProcessDialog(mActivity, "请稍候...");
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// Stops before any network call when the task has already been cancelled.
		if(isCancelled()){
			return false;
		}
		
		// 密钥状态查询
		if ((StringUtils.isEmpty(mToken)) || (!DeviceStore.localHasCert(msspID, mActivity))) {
			// Without a token or a local certificate for msspID, the failure is reported as E0003
			// right away from the background thread, and onPostExecute then also runs its failure
			// branch.
			CommonSigner signet = new CommonSigner(mActivity);
			signet.msspBack("","",mSignJobId,"E0003",mIntentRequestCode);
			return false;
		} else {
			try {
				response = SignDataUtil.checkKeyState(mToken);

				// A PIN_LOCKED key stops the flow with a message built from the lock time; any
				// other state, compared ignoring case, goes on to fetch the data.
				if (response.getState().equalsIgnoreCase("PIN_LOCKED")) {
					errMsg = "密钥已冻结\n请" + AndroidUtils.showLockTime(response.getLockTime()) + "后重试";
					
					return false;
				} else {
					if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
							|| RequestCode.RESQ_LOGIN == mIntentRequestCode
							|| RequestCode.RESQ_SIGN == mIntentRequestCode 
							|| RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode
							|| RequestCode.RESQ_QR_LOGIN == mIntentRequestCode				
							|| RequestCode.RESQ_QR_SIGN == mIntentRequestCode
							|| RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
							|| RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
						// 签名初始化Task
						if(RequestCode.RESQ_LOGIN == mIntentRequestCode || RequestCode.RESQ_SIGN == mIntentRequestCode) {
							// Login and single-sign requests pass the job id as the group id, so
							// the init call below is made with the job id for these two codes.
							mSignDataGroupId = mSignJobId;
						}
						
						getSignInitDataResp = SignDataUtil.getSignInitData(mToken, mSignDataGroupId);
						signType = getSignInitDataResp.getSignType();
						
					} else if(RequestCode.RESQ_ADD_SIGN == mIntentRequestCode){
						// 生成签名任务
						getAddSignDataJobResp = SignDataUtil.getAddSignDataJob(mAlgoPolicy, mDataType, mSignType,
								mMemo, mDataInfos, mToken);
						// The new job keeps the caller's sign type, so signType comes from the
						// constructor argument instead of the response.
						signType = mSignType;
					}
					else {
						// Every remaining request code fetches the single job's data by its job
						// id.
						getSignDataResp = SignDataUtil.getSignData(mToken, mSignJobId);
						signType = getSignDataResp.getSignType();
					}
				}
			} catch (SignetException e) {
				// Only SignetException is caught here, and its message is the text the failure
				// prompt shows.
				errMsg = e.getMessage();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		DialogUtils.closeProcessDialog(progressDialog);
		
		if (!isSuccess) {
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signet = new CommonSigner(mActivity);
					// Every failure that reaches this point, including PIN_LOCKED and a missing
					// token or certificate, reports E0001 when the prompt is closed.
					signet.msspBack("","","","E0001",mIntentRequestCode);
				}
			};
			DialogUtils.showMsg(mActivity, "提示", errMsg, "确认",
					onClickListener);
		} else {
			// The interactive path runs only when neither the constructor flag nor the stored
			// plain KEY_NO_CERT_FLAG marks a no-cert setup; otherwise the outer else signs without
			// asking.
			if(!this.noCertFlag
					&& !DeviceStore.getPlainInfo(mActivity, "KEY_NO_CERT_FLAG").equalsIgnoreCase("NO_CERT")
					) {
				
				String appPolicy = null;
				
				// With the AU prefix the policy is read even if it is empty, so in both cases
				// appPolicy ends up non-empty only when the stored APP_POLICY is non-empty.
				if(msspID.startsWith("AU")
						|| !StringUtils.isEmpty(DeviceStore.getCipherInfo(mActivity, "APP_POLICY"))) {
					appPolicy = DeviceStore.getCipherInfo(mActivity, "APP_POLICY");
				}
				
				if(!StringUtils.isEmpty(appPolicy)) {
					AppPolicy appPolicyInfo = JSONUtils.JSON2Object(appPolicy, AppPolicy.class);
					List<CertPolicy> certPolicys = appPolicyInfo.getCertPolicys();
					
					// Each certificate policy is checked on its own. Every COORDINATION entry that
					// matches the fetched data opens a dialog, and if none match, no dialog is
					// shown.
					for(CertPolicy certPolicy : certPolicys) {
						
						String certGenType = certPolicy.getCertGenType();
						
						if(certGenType.equalsIgnoreCase("COORDINATION")) {
							
							if(RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
									|| RequestCode.RESQ_LOGIN == mIntentRequestCode
									|| RequestCode.RESQ_SIGN == mIntentRequestCode 
									|| RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode
									|| RequestCode.RESQ_QR_LOGIN == mIntentRequestCode						
									|| RequestCode.RESQ_QR_SIGN == mIntentRequestCode
									|| RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
									|| RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
								
								// A match needs the response's algo policy to contain the
								// certificate's algo policy as a substring, and the sign types to
								// be equal ignoring case. For example, a certificate algo of A
								// matches a response algo of A,B.
								if(getSignInitDataResp.getAlgoPolicy().contains(certPolicy.getAlgoPolicy()) && 
										getSignInitDataResp.getSignType().equalsIgnoreCase(certPolicy.getSignType())) {
								
									// USE_PIN asks for the PIN through the sign dialog and NO_PIN
									// only asks for confirmation; any other value shows nothing.
									if(certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
										
										CommonSigner signet = new CommonSigner(mActivity);
										signet.showSignDialog(msspID, null,"",contentWebView, mToken, mIntentRequestCode, mSignDataGroupId,getSignInitDataResp,
												null);
										
									} else if(certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
										
										DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
												null, mToken,
												mIntentRequestCode, mSignDataGroupId,getSignInitDataResp,
												null);
									}
								}
								
							} else if(RequestCode.RESQ_ADD_SIGN == mIntentRequestCode) {
								
								// For RESQ_ADD_SIGN the dialogs get the group id from the newly
								// created job, not the constructor's mSignDataGroupId.
								if(getAddSignDataJobResp.getAlgoPolicy().contains(certPolicy.getAlgoPolicy()) && 
										getAddSignDataJobResp.getSignType().equalsIgnoreCase(certPolicy.getSignType())) {
									
									if(certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
										
										CommonSigner signet = new CommonSigner(mActivity);
										signet.showSignDialog(msspID, null, "", contentWebView, mToken, mIntentRequestCode, getAddSignDataJobResp.getSignDataGroupId(),
												null,
												getAddSignDataJobResp);
										
									} else if(certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
										
										DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
												null, mToken,
												mIntentRequestCode, getAddSignDataJobResp.getSignDataGroupId(),
												null,
												getAddSignDataJobResp);
									}
								}
								
							} else {
								
								// Other request codes pass the single-job response and an empty
								// group id.
								if(getSignDataResp.getAlgoPolicy().contains(certPolicy.getAlgoPolicy()) && 
										getSignDataResp.getSignType().equalsIgnoreCase(certPolicy.getSignType())) {
									
									if(certPolicy.getUsePINPolicy().equalsIgnoreCase("USE_PIN")) {
										
										CommonSigner signet = new CommonSigner(mActivity);
										signet.showSignDialog(msspID, getSignDataResp, "", contentWebView, mToken, mIntentRequestCode, "",
												null,
												null);
										
									} else if(certPolicy.getUsePINPolicy().equalsIgnoreCase("NO_PIN")) {
										
										DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
												getSignDataResp, mToken,
												mIntentRequestCode, "",
												null,
												null);
									}
								}
							}					
						}
					}
				} else {
					
					// Without an app policy the sign type decides: AUTH data only needs a
					// confirmation, and anything else goes to the PIN sign dialog. Both branches
					// split by request code the same way as the policy path.
					if(signType.equalsIgnoreCase("AUTH")) {
						
						if(RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
								|| RequestCode.RESQ_LOGIN == mIntentRequestCode
								|| RequestCode.RESQ_SIGN == mIntentRequestCode 
								|| RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode
								|| RequestCode.RESQ_QR_LOGIN == mIntentRequestCode						
								|| RequestCode.RESQ_QR_SIGN == mIntentRequestCode
								|| RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
								|| RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
							
							DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
									null, mToken,
									mIntentRequestCode, mSignDataGroupId,getSignInitDataResp,
									null);
							
						} else if (RequestCode.RESQ_ADD_SIGN == mIntentRequestCode){
							DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
									null, mToken,
									mIntentRequestCode, getAddSignDataJobResp.getSignDataGroupId(),null,
									getAddSignDataJobResp);
						}
						else {
							DialogUtils.showConfirmDlg(msspID, contentWebView, mActivity,
									getSignDataResp, mToken,
									mIntentRequestCode, "",
									null,
									null);
						}
						
					} else {
						if(RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
								|| RequestCode.RESQ_LOGIN == mIntentRequestCode
								|| RequestCode.RESQ_SIGN == mIntentRequestCode 
								|| RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode
								|| RequestCode.RESQ_QR_LOGIN == mIntentRequestCode						
								|| RequestCode.RESQ_QR_SIGN == mIntentRequestCode
								|| RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
								|| RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
							
							CommonSigner signet = new CommonSigner(mActivity);
							signet.showSignDialog(msspID, null,"",contentWebView, mToken, mIntentRequestCode, mSignDataGroupId,getSignInitDataResp,
									null);
							
						} else if (RequestCode.RESQ_ADD_SIGN == mIntentRequestCode){
							CommonSigner signet = new CommonSigner(mActivity);
							signet.showSignDialog(msspID, null,"",contentWebView, mToken, mIntentRequestCode, getAddSignDataJobResp.getSignDataGroupId(),null,
									getAddSignDataJobResp);
						} else {
							CommonSigner signet = new CommonSigner(mActivity);
							signet.showSignDialog(msspID, getSignDataResp, "", contentWebView, mToken, mIntentRequestCode, "",
									null,
									null);
						}
					}
				}
			} else {
				// 自动签名
				if(RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode
						|| RequestCode.RESQ_LOGIN == mIntentRequestCode
						|| RequestCode.RESQ_SIGN == mIntentRequestCode 
						|| RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode
						|| RequestCode.RESQ_QR_LOGIN == mIntentRequestCode						
						|| RequestCode.RESQ_QR_SIGN == mIntentRequestCode
						|| RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode
						|| RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
					
					// The temporary PIN stored under KEY_TMP_PIN stands in for user input, and the
					// task chosen by request code is started with it.
					SignDataForM2Task instance = new SignDataForM2Task(mActivity,
							DeviceStore.getCipherInfo(mActivity, "KEY_TMP_PIN"),
							msspID,
							mToken,
							getSignInitDataResp,
							contentWebView,
							mIntentRequestCode,mSignDataGroupId);
					instance.execute(new Void[]{null});
					
				} else if(RequestCode.RESQ_ADD_SIGN == mIntentRequestCode) {
					// Here the add-sign task gets the constructor's mSignDataGroupId along with
					// the job response, while the dialog paths use the job's own group id.
					SignAddDataJobForM2Task instance = new SignAddDataJobForM2Task(
							mActivity,
							DeviceStore.getCipherInfo(mActivity, "KEY_TMP_PIN"),
							msspID,
							mToken, getAddSignDataJobResp, contentWebView,
							mIntentRequestCode, mSignDataGroupId);
					instance.execute(new Void[]{null});
				} else {
					// The remaining codes sign the single job through SignDataTask, which takes
					// the PIN as its last argument.
					SignDataTask instaTask = new SignDataTask(msspID,
							contentWebView, mActivity,getSignDataResp, mToken,
							mIntentRequestCode, DeviceStore.getCipherInfo(mActivity,"KEY_TMP_PIN"));
					instaTask.execute(new Void[] { null });
				}
			}
		}
		super.onPostExecute(isSuccess);
	}

}
