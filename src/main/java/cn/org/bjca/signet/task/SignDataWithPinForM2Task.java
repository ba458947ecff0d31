/*
 * Completes a group signing on the device with the user's PIN, starting with a call to
 * SignDataUtil.signDataFinish. For each entry in the sign-init response it computes a hash and
 * recovers a client secret from the PIN. It then makes an RSA or SM2 signature, stores it on the
 * entry, and posts all entries to m2/signdatafinish. onPostExecute turns the signDataFinish result
 * into SignDataReturnInfo objects and reports them with status 0000 to the Context, which acts as
 * the SignetCallBack. A failure shows a tip dialog whose close button reports E0001.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.mssp.clientalg.util.ASymUtil;
import cn.org.bjca.mssp.clientalg.util.CipherUtil;
import cn.org.bjca.mssp.clientalg.util.EncodeUtil;
import cn.org.bjca.mssp.clientalg.util.SEMSM2Util;
import cn.org.bjca.mssp.clientalg.util.SymKeyUtil;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitDataFinishRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitDataFinishResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils2;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignDataWithPinForM2Task extends AsyncTask<Void, Void, Boolean>{
	
    private String signDataGroupId;
	
	private List<SignDataInfos> response;
	
	private ProgressDialog mProgressDialog;
	
	private String mErrMsg;
	
	private UserSignInitResponse mSignInitBean;
	
	private String mUserPin;
	
	private Context activity = null;
	
	private String mToken = null;
	
	private String msspID;
	
	private int intentRequestCode;
	private String mAlgoPolicy;
	private String mSignType;
	
	/**
	 * algoPolicy and signType come from the caller and drive the hashing and signing choices in
	 * the loop. signDataFinish instead receives the init response's own data type, policy and sign
	 * type.
	 */
	public SignDataWithPinForM2Task(Context activity,
			String userPin, String msspID,
			String token,UserSignInitResponse response, String signDataGroupId,
			String algoPolicy, String signType,int intentRequestCode) {
		super();
		this.mToken = token;
		this.mSignInitBean = response;
		this.activity = activity;
		this.mUserPin = userPin;
		this.msspID = msspID;
		this.signDataGroupId = signDataGroupId;
		this.mAlgoPolicy = algoPolicy;
		this.mSignType = signType;
		this.intentRequestCode = intentRequestCode;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = DialogUtils2.showProcessDialog(activity, "签名中...");
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// A cancelled task or an unreachable host fails without setting mErrMsg, so onPostExecute
		// falls back to its network text in both cases. The host checked is SERVICE_URL with the
		// /MSSPServer/m/ segment removed.
		if(isCancelled()){
			return false;
		}else if(!HTTPUtils.netWorkAvaliable(SignetConfig.getSignetConfigInfo("SERVICE_URL").replace("/MSSPServer/m/", ""))){
			return false;
		}
		try{
			if (StringUtils.isEmpty(mUserPin)){
				mErrMsg="请输入6-12位口令";
				return false;
			}else {
				response = SignDataUtil.signDataFinish(mSignInitBean.getSignDataInfos(), msspID, mSignInitBean.getDataType(),
						mSignInitBean.getAlgoPolicy(), mSignInitBean.getSignType(), mUserPin, signDataGroupId,mToken);
				//开始签名业务签名流程
				for (int i = 0; i < mSignInitBean.getSignDataInfos().size(); i++) {
					SignDataInfos dataInfos = mSignInitBean.getSignDataInfos().get(i);
					String exportRSACert = null;
					String exportSM2Cert = null;
					String rsaRamdomKeyTag = "";
					String sm2RamdomKeyTag = "";
					// AUTH selects the login certificates and key tags, and every other sign type
					// the signing ones. For msspID u1, AUTH reads RSA_LOGIN_CERTu1 and
					// SM2_LOGIN_CERTu1 and uses the tags KEY_LOGIN_RSAu1 and KEY_LOGIN_SM2u1.
					if (mSignType.equalsIgnoreCase("AUTH")) {
						exportRSACert = SignDataUtil.sigCalc.getProperty("RSA_LOGIN_CERT"+msspID);
						exportSM2Cert = SignDataUtil.sigCalc.getProperty("SM2_LOGIN_CERT"+msspID);
						rsaRamdomKeyTag = "KEY_LOGIN_RSA"+msspID;
						sm2RamdomKeyTag = "KEY_LOGIN_SM2"+msspID;
					}else {
						exportRSACert = SignDataUtil.sigCalc.getProperty("RSA_SIGN_CERT"+msspID);
						exportSM2Cert = SignDataUtil.sigCalc.getProperty("SM2_SIGN_CERT"+msspID);
						rsaRamdomKeyTag = "KEY_SIGN_RSA"+msspID;
						sm2RamdomKeyTag = "KEY_SIGN_SM2"+msspID;
					}     
					// key is 32 random bytes, replaced by a fresh 32 bytes for CLEAR_DATA. It is
					// consumed only by SEMSM2Util.calckG, and only when the policy contains sm2.
					byte[] key = SymKeyUtil.GenRandomKey(32);
					byte[] dataHash = null;
					//判断是原文签名还是hash签名  CLEAR_DATA  HASH_DATA
					if ("CLEAR_DATA".equalsIgnoreCase(mSignInitBean.getDataType())) {
						// For clear data, the base64 entry is decoded and hashed here. The first
						// of sha1, sha256 or sm3 found in the lowercased policy picks the digest,
						// and a policy naming none of them throws Algo Param Error. The sm3 case
						// needs the SM2 certificate, because sm3ForSM2 takes its public key along
						// with the data.
						key = SymKeyUtil.GenRandomKey(32);
						//根据选择的算法计算hash
						if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sha1")) {
							//SHA1
							dataHash = CipherUtil.hash("SHA1", StringUtils.base64Decode(dataInfos.getData()));
						} else if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sha256")) {
							//SHA256
							dataHash = CipherUtil.hash("SHA256", StringUtils.base64Decode(dataInfos.getData()));
						} else if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sm3")) {
							//SM3
							try{
								//从sm2证书中得到公钥
								CertificateFactory cf = CertificateFactory.getInstance("X509", "MSSP");
								// The SM2 certificate is parsed with the MSSP provider. Any
								// exception from parsing or hashing is rethrown as a
								// SignetException carrying the same message.
								X509Certificate x509cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(StringUtils.base64Decode(exportSM2Cert)));
								PublicKey publicKey = x509cert.getPublicKey();
								dataHash = SEMSM2Util.sm3ForSM2(publicKey, StringUtils.base64Decode(dataInfos.getData()));
							}catch (Exception e){
								throw new SignetException(e.getMessage());
							}
						} else {
							throw new SignetException("Algo Param Error");
						}
					}else {
						// HASH_DATA and any other data type are treated as an already computed
						// digest and only base64-decoded.
						dataHash = StringUtils.base64Decode(dataInfos.getData());
					}
					//SM2
					if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sm2")) {
						SEMSM2Util.calckG(key);
					}
					byte[][] signature;
					try{
						// A policy containing rsa takes the RSA branch. Every other policy, not
						// only sm2 ones, takes the SM2 branch, which uses the entry's signParame.
						if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("rsa")) {
							//用户虚拟证书
							byte[] cert = EncodeUtil.base64Decode(exportRSACert);
							
							//从cert 的解出公钥publicKey ，
							CertificateFactory cf = CertificateFactory.getInstance("X.509", "MSSP");   
					        InputStream in = new ByteArrayInputStream(cert);
					        
					        X509Certificate theCert = (X509Certificate) cf.generateCertificate(in);   
							PublicKey publicKey = theCert.getPublicKey();
							
							
							// Recovers the client secret from the PIN and the RSA key tag. semSign
							// then uses it together with the certificate's encoded public key.
							byte[] userK1 = SignDataUtil.sigCalc.regainClientSecret(mUserPin, rsaRamdomKeyTag);
							
							if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sha1")) {
								// The last 20 bytes of dataHash are signed. A 20-byte SHA1 digest
								// is used whole, while a 35-byte value keeps only bytes 15 to 34.
								// A value shorter than 20 bytes makes arraycopy throw, which the
								// catch turns into a SignetException.
								byte[] data20 =  new byte[20];
								System.arraycopy(dataHash, dataHash.length - 20, data20, 0, 20);
								//计算签名
								byte[] sign = ASymUtil.semSign("SHA1withRSA", userK1, publicKey.getEncoded(), data20);
								dataInfos.setSignature(EncodeUtil.base64Encode(sign));
							}
							// The sha256 check runs independently of the sha1 one and takes the
							// last 32 bytes the same way. If the policy names neither,
							// setSignature is not called for this entry.
							if (mAlgoPolicy.toLowerCase(Locale.getDefault()).contains("sha256")) {
								byte[] data32 =  new byte[32];
								System.arraycopy(dataHash, dataHash.length - 32, data32, 0, 32);
								//计算签名
								byte[] sign = ASymUtil.semSign("SHA256withRSA", userK1, publicKey.getEncoded(), data32);
								dataInfos.setSignature(EncodeUtil.base64Encode(sign));
							}
						}else {
							byte[] userK1 = SignDataUtil.sigCalc.regainClientSecret(mUserPin, sm2RamdomKeyTag);
							// semsign2 returns three parts, which are base64-encoded and joined as
							// R;S;T to form the entry's signature.
							signature = SEMSM2Util.semsign2(EncodeUtil.base64Decode(dataInfos.getSignParame()), userK1, dataHash);  
							
							String userK1Base64Encode = EncodeUtil.base64Encode(userK1);
							String signatureRInSM2Base64Format = EncodeUtil.base64Encode(signature[0]);
							String signatureSInSM2Base64Format = EncodeUtil.base64Encode(signature[1]);
							String signatureTInSM2Base64Format = EncodeUtil.base64Encode(signature[2]);

							//GM_V3  用 ";"  分开
							dataInfos.setSignature(signatureRInSM2Base64Format+";"+
									signatureSInSM2Base64Format+";"+
									signatureTInSM2Base64Format);
							
						}
					}catch (Exception e){
						throw new SignetException(e.getMessage());
					}
				}
				//请求   signDataFinish
				UserSignInitDataFinishRequest finishRequest = new UserSignInitDataFinishRequest();
				finishRequest.setAccessToken(mToken);
				finishRequest.setVersion("2.0");
				finishRequest.setSignDataGroupId(signDataGroupId);
				finishRequest.setSignDataInfos(mSignInitBean.getSignDataInfos());
				UserSignInitDataFinishResponse finishResponse =
						HTTPUtils.postRequest("m2/signdatafinish",
								finishRequest, UserSignInitDataFinishResponse.class);
			}
		}catch (SignetException e){
			mErrMsg=e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		DialogUtils2.closeProcessDialog(mProgressDialog);
		if (result) {
        	ArrayList<SignDataReturnInfo> returnInfos = null;
        	// The reported list is the one signDataFinish returned; a null or empty result leaves
        	// signDatas null. Each entry contributes its business id, signature and job id.
        	if (response!=null && response.size()>0) {
        		returnInfos = new ArrayList<SignDataReturnInfo>();
        		for (int i = 0; i < response.size(); i++) {
        			SignDataInfos primaryInfo = response.get(i);
        			SignDataReturnInfo dataReturnInfo = new SignDataReturnInfo();
        			dataReturnInfo.setBusinessId(primaryInfo.getBusinessId());
        			dataReturnInfo.setSignature(primaryInfo.getSignature());
        			dataReturnInfo.setSignDataJobID(primaryInfo.getSignDataJobID());
        			returnInfos.add(dataReturnInfo);
				}
			}
			// Always reports RESQ_SIGN_GROUP_WITHPIN with status 0000. The Context is cast
			// directly to SignetCallBack, so it must implement that interface.
			ResultEntity resultEntity = new ResultEntity();
			resultEntity.setSignId(signDataGroupId);
			resultEntity.setSignDatas(returnInfos);
			resultEntity.setMsg("SUCCESS");
			resultEntity.setRequestCode(RequestCode.RESQ_SIGN_GROUP_WITHPIN);
			resultEntity.setStatus("0000");
			((SignetCallBack) activity).signDataCallBack(resultEntity);
        }else {
        	// Every failure reports E0001; a PIN or signing error shows and reports its own message,
        	// a network failure the network message.
        	View.OnClickListener closeDialog = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the tip window sends E0001 with the group id, and only to a Context
					// that implements SignetCallBack.
					DialogUtils2.closeTipWindow();
					ResultEntity resultEntity = new ResultEntity();
					resultEntity.setSignId(signDataGroupId);
					resultEntity.setMsg(mErrMsg == null ? "网络连接错误" : mErrMsg);
					resultEntity.setRequestCode(RequestCode.RESQ_SIGN_GROUP_WITHPIN);
					resultEntity.setStatus("E0001");
					if (activity instanceof SignetCallBack) {
						((SignetCallBack) activity).signDataCallBack(resultEntity);
					}
				}
			};
        	// The dialog shows mErrMsg, or a network text when it is null; the callback uses
        	// slightly different network wording. The Context is cast to Activity here, so it must
        	// be one.
        	DialogUtils2.showMsg((Activity)activity, "提示", mErrMsg == null ? "网络连接失败" : mErrMsg, "关闭", closeDialog, signDataGroupId);
        }
		super.onPostExecute(result);
	}

}
