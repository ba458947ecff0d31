/*
 * Requests offline certificates for the user and then uploads any offline signatures cached on
 * external storage. doInBackground builds one P10 request for each SOFT_CERT policy in the stored
 * app policy and posts the map to m2/reqlocalcert. It then stores each returned certificate under
 * a key chosen by algorithm and sign type. Next, it posts each cached signature file to
 * m2/recordlocalsigndata, one file per request. onPostExecute closes the progress dialog, then
 * either returns a success result and finishes the Activity, or shows errMsg with a button that
 * reports E0008.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import cn.org.bjca.signet.BJCASignetInfo;
import cn.org.bjca.signet.CertType;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.CertPolicy;
import cn.org.bjca.signet.helper.bean.OfflineSignDataInfos;
import cn.org.bjca.signet.helper.bean.OfflineSignStoreBean;
import cn.org.bjca.signet.helper.bean.OfflineSignUploadBean;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.ReqOffliceCertRequest;
import cn.org.bjca.signet.helper.protocol.ReqOfflineCertResponse;
import cn.org.bjca.signet.helper.utils.CertUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.sdk.SignetSDKInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqOfflineCertTask extends AsyncTask<Void, Void, Boolean> {
	
	private ProgressDialog pDialog;
	
	private String userPin;
	private Context context;
	private ReqOffliceCertRequest request;
	private ReqOfflineCertResponse response;
	private MSSPResponseBase uploadResponse;
	private String groupId;
	private String msspID;
	private String errMsg;
	private int requestCode;
	
	/**
	 * Being private, this constructor leaves the five-argument constructor as the only way to
	 * build the task outside the class.
	 */
	private ReqOfflineCertTask(){
		
	}
	
	/**
	 * context is cast to Activity in onPostExecute, so it must be an Activity.
	 */
	public ReqOfflineCertTask(Context context, String userPin, String msspID, String groupId, int requestCode){
		this.context = context;
		this.userPin = userPin;
		this.msspID = msspID;
		this.groupId = groupId;
		this.requestCode = requestCode;
	}

    @Override
    protected void onPreExecute() {
	super.onPreExecute();
	pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
    }

    @Override
	protected Boolean doInBackground(Void... arg0) {
    	request = new ReqOffliceCertRequest();
    	// The access token is stored per user, keyed by the prefix plus msspID.
    	request.setAccessToken(DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID));
    	request.setSignDataJobID(groupId);
    	
    	AppPolicy appPolicy = JSONUtils.JSON2Object(DeviceStore.getCipherInfo(context, "APP_POLICY"), AppPolicy.class);
    	List<CertPolicy> certPolicys = appPolicy.getCertPolicys();
    	Map<String, String> p10Map = new HashMap<String, String>();
    	for(CertPolicy policy: certPolicys){
    		String appID = DeviceStore.getCipherInfo(context, "APP_ID");
    		SignetSDKInstance instance = SignetSDKInstance.getInstance(appID);
    		// The subject comes from the user's existing RSA signing cert and has the form
    		// "C=..,CN=..,UID=..". It is the same for every policy.
    		String userCert = instance.getUserCert(context, msspID, CertType.RSA_SIGN_CERT).get(CertType.RSA_SIGN_CERT);
    		Map<String, String> certData =instance.analyzeCert(userCert);
    		String subject="C="+certData.get("C")+",CN="+certData.get("CN")+",UID="+certData.get("UID");
    		// Only SOFT_CERT policies get a P10, so p10Map is keyed only by their policy ids.
    		if(!policy.getCertGenType().equalsIgnoreCase("SOFT_CERT")) continue;
    		try {
				// Any algoPolicy other than RSA, compared case-insensitively, takes the SM2
				// branch. In each branch, AUTH selects the LOGIN key alias and any other sign type
				// selects SIGN, each suffixed with msspID.
				if(policy.getAlgoPolicy().equalsIgnoreCase("RSA")){
					if(policy.getSignType().equalsIgnoreCase("AUTH"))
						p10Map.put(policy.getId(), CertUtils.genRSAP10(context, subject, policy.getKeyLength(), "KEY_OFFLINE_LOGIN_RSA"+ msspID, userPin));
					else
						p10Map.put(policy.getId(), CertUtils.genRSAP10(context, subject, policy.getKeyLength(), "KEY_OFFLINE_SIGN_RSA"+ msspID, userPin));
				}else{
					if(policy.getSignType().equalsIgnoreCase("AUTH"))
					p10Map.put(policy.getId(), CertUtils.genSM2P10(context, subject, policy.getKeyLength(), "KEY_OFFLINE_LOGIN_SM2"+ msspID, userPin));
					else
					p10Map.put(policy.getId(), CertUtils.genSM2P10(context, subject, policy.getKeyLength(), "KEY_OFFLINE_SIGN_SM2"+ msspID, userPin));
				}
			} catch (Exception e) {
				// The first failing P10 aborts the whole task before anything is sent to the
				// server.
				errMsg = e.getMessage();
				e.printStackTrace();
				return false;
			}
    	}
    	
    	request.setP10Map(p10Map);
    	try {
			response = HTTPUtils.postRequest("m2/reqlocalcert", JSONUtils.Object2JSON(request), ReqOfflineCertResponse.class);
			// Only errCode "0" counts as success; any other code surfaces the server's errMsg.
			if(!response.getErrCode().equalsIgnoreCase("0")){
				errMsg = response.getErrMsg();
				return false;
			}
			// Each certificate is stored under CERT_OFFLINE_{LOGIN|SIGN}_{RSA|SM2}+msspID,
			// mirroring the key alias used for its P10 so certificate and key pair up. Policies of
			// any type other than SOFT_CERT store nothing.
			for(CertPolicy policy:certPolicys){
				if(policy.getCertGenType().equalsIgnoreCase("COORDINATION")){
					continue;
				}
				if(policy.getCertGenType().equalsIgnoreCase("SOFT_CERT")){
					if(policy.getAlgoPolicy().equalsIgnoreCase("RSA")){
						if(policy.getSignType().equalsIgnoreCase("AUTH"))
							DeviceStore.setCipherInfo(context, "CERT_OFFLINE_LOGIN_RSA"+msspID, response.getCerts().get(policy.getId()));
						else
							DeviceStore.setCipherInfo(context, "CERT_OFFLINE_SIGN_RSA"+msspID, response.getCerts().get(policy.getId()));
					}else{
						if(policy.getSignType().equalsIgnoreCase("AUTH"))
							DeviceStore.setCipherInfo(context, "CERT_OFFLINE_LOGIN_SM2"+msspID, response.getCerts().get(policy.getId()));
						else
							DeviceStore.setCipherInfo(context, "CERT_OFFLINE_SIGN_SM2"+msspID, response.getCerts().get(policy.getId()));
					}
				}
			}
			
			/*
			 * 将本地缓存离线签名上传到服务器
			 */
		   String appId = DeviceStore.getCipherInfo(context, "KEY_APP_ID");
		   // The cache folder is the external storage root, plus the cache constant, plus appId,
		   // plus the first 9 characters of msspID. An msspID shorter than 9 makes substring
		   // throw, and the outer catch then returns false.
		   String folder = Environment.getExternalStorageDirectory().getAbsolutePath() +BJCASignetInfo.ParamConst.OFFLINE_SIGN_CACHE_FOLDER +"/"+appId+"/"+msspID.substring(0, 9);
		   File file = new File(folder);
		   // The folder is created if absent; an empty or unreadable listing means there is
		   // nothing to upload, which counts as success.
		   if(!file.exists()) file.mkdirs();
		   File[] files = file.listFiles();
		   if(files==null || files.length==0)
			   return true;
		   // A single upload bean is reused for every file; its sign-data list is cleared after
		   // each post.
		   OfflineSignUploadBean upload = new OfflineSignUploadBean();
		   upload.setMsspId(msspID);
		   try {
			   for(File f:files){
				   FileInputStream fis = new FileInputStream(f);
				   byte[] data;
				   try {
					   // The stream is closed in finally even if reading throws.
					   data = new byte[fis.available()];
					   fis.read(data);
				   } finally {
					   fis.close();
				   }
				   OfflineSignStoreBean bean = JSONUtils.JSON2Object(new String(data,"utf-8"), OfflineSignStoreBean.class);
				   // signCert and the access token are taken once, from the first file read, and
				   // reused for later files.
				   if(StringUtils.isEmpty(upload.getSignCert())){
					   upload.setSignCert(bean.getSignCert());
					   upload.setAccessToken(DeviceStore.getCipherInfo(context,
								"KEY_ACCESS_TOKEN" + msspID));
				   }
				   OfflineSignDataInfos infos = new OfflineSignDataInfos();
				   infos.setHash(bean.getHash());
				   // The algorithm string joins hash policy and algorithm, e.g. "SHA256" + "with"
				   // + "RSA" gives "SHA256withRSA".
				   infos.setAlgoPolicy(bean.getHashPolicy()+"with"+bean.getAlgoPolicy());
				   infos.setSignature(bean.getSignatrue());
				   infos.setSignDate(bean.getSignDate());
				   upload.getSignDataInfos().add(infos);
				   
				   // Each request carries exactly one signature entry, the one from the current
				   // file.
				   uploadResponse = HTTPUtils.postRequest("m2/recordlocalsigndata", JSONUtils.Object2JSON(upload), MSSPResponseBase.class);
					if(!uploadResponse.getErrCode().equalsIgnoreCase("0")){
						errMsg = uploadResponse.getErrMsg();
						return false;
					}
					// A file is deleted only after the server accepts it. If a later upload fails,
					// earlier files are already gone while the failed file and the rest stay for a
					// later run.
					f.delete();
					upload.getSignDataInfos().clear();
			   }
		   } catch (FileNotFoundException e) {
			   errMsg = e.getMessage();
				e.printStackTrace();
				return false;
		   } catch (IOException e) {
			   errMsg = e.getMessage();
				e.printStackTrace();
				return false;
		   }
			return true;
		} catch (Exception e) {
			errMsg = e.getMessage();
			return false;
		}
    }

    @Override
    protected void onPostExecute(Boolean success) {
	DialogUtils.closeProcessDialog(pDialog);
	if (success) {
		Intent resultIntent = new Intent();
		// The result Intent carries requestCode, resultCode "0000", resultMsg and msspID back to
		// the caller.
		resultIntent.putExtra("requestCode", RequestCode.RESQ_REQ_OFFLINE_CERT);
		resultIntent.putExtra("resultCode", "0000");
		resultIntent.putExtra("resultMsg", "SUCCESS");
		resultIntent.putExtra("msspID", msspID);
		((Activity)context).setResult(RequestCode.RESQ_REQ_OFFLINE_CERT, resultIntent);
	    ((Activity)context).finish();
	} else {
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.closeTipWindow();
				CommonSigner common = new CommonSigner(context);
				// Error code E0008 is reported with the requestCode given at construction.
				common.msspBack("", "", "","E0008",requestCode);
			}
		};
		DialogUtils.showMsg((Activity)context, "提示", errMsg,
			    "确定", backListener);
	}
	super.onPostExecute(success);
    }
	
}
