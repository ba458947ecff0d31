/*
 * Uploads the front and back ID card photos and then the user's identity details, and on success
 * moves the WebView to the phone-input page. Each photo's file name is built from a random suffix
 * kept in the plain store. Each upload reply is parsed into an UploadIDPicBean whose file ID is
 * kept when its errCode is "0". The upResult field carries the outcome from doInBackground to
 * onPostExecute, which stores both file IDs on success and shows a short toast otherwise.
 */
package cn.org.bjca.signet.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.helper.bean.UploadIDPicBean;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.UploadIdCardInfoRequest;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;

/**
 * @ClassName: UploadIDPicTask
 * @Description: 上传身份证正反面照片异步连接
 *
 */
public class UploadIDPicTask extends AsyncTask<Void, Void, Boolean>{
	private ProgressDialog pDialog;
	/**
	 * onPostExecute tests this field instead of its argument; the two always hold the same value,
	 * because doInBackground returns upResult.
	 */
	private boolean upResult = false;

	private String posFileId;
	private String negFileId;
	
	private UploadIDPicBean posPicBean = null;
	private UploadIDPicBean negPicBean  = null;
	private Context context;
	private WebView webView;
	
	public UploadIDPicTask(Context context, WebView webView){
		this.context = context;
		this.webView = webView;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		
		try {
			
			// For example, a stored suffix "123" gives the name "ID_CARD_PIC_POSITIVE123.jpg".
			String posImgName = "ID_CARD_PIC_POSITIVE"+ DeviceStore.getPlainInfo(context, "TMP_POSPIC_RANDOM")+".jpg";
			String posPicInfo = HTTPUtils.uploadImageFile(context, posImgName);
			posPicBean = JSONUtils.JSON2Object(posPicInfo,UploadIDPicBean.class);
			
			// A missing bean or a non-zero code ends the task before the back photo is uploaded.
			if(posPicBean!=null && posPicBean.getErrCode().equalsIgnoreCase("0")){
				posFileId = posPicBean.getFileId();
			}else{
				upResult = false;
				return upResult;
			}
						
			String negImgName = "ID_CARD_PIC_NEGTIVE"+ DeviceStore.getPlainInfo(context, "TMP_NEGPIC_RANDOM") + ".jpg";
			String negPicInfo = HTTPUtils.uploadImageFile(context,negImgName);
			negPicBean = JSONUtils.JSON2Object(negPicInfo,UploadIDPicBean.class);
			
			// Unlike the front photo, a failed back photo does not return here. The details
			// request below still runs, but the task stays false because nothing after this point
			// sets upResult to true.
			if(negPicBean!=null && negPicBean.getErrCode().equalsIgnoreCase("0")){
				negFileId = negPicBean.getFileId();
				upResult = true;
			}else{
				upResult = false;
			}
			
			String uName = DeviceStore.getPlainInfo(context, "KEY_USER_NAME_INFO");
			String uIdnum = DeviceStore.getPlainInfo(context, "KEY_USER_IDNUM_INFO");
			String uImage = DeviceStore.getPlainInfo(context, "KEY_IDCARD_HEAD_CODE");
			UploadIdCardInfoRequest request = new UploadIdCardInfoRequest();
			request.setAppId(DeviceStore.getCipherInfo(context,"KEY_APP_ID"));
			request.setIdCard(uIdnum);
			// The ID card type is fixed as "SF".
			request.setIdCardType("SF");
			request.setImage(uImage);
			request.setName(uName);
			// A refused info upload fails the task as a failed image upload does.
			MSSPResponseBase responseBase = HTTPUtils.postRequest("m2/uploadidcardimage", JSONUtils.Object2JSON(request), MSSPResponseBase.class);
			if (!responseBase.getErrCode().equalsIgnoreCase("0")) {
				upResult = false;
			}
		} catch (Exception e) {
			// Any exception in the sequence, including one from parsing a reply or reading a null
			// errCode, makes the task fail.
			upResult = false;
		}		
		
		return upResult;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		DialogUtils.closeProcessDialog(pDialog);
		if (upResult) {
			// Both file IDs go to the cipher store, where later steps read them.
			DeviceStore.setCipherInfo(context, "KEY_POS_FILE_ID", posFileId);
			DeviceStore.setCipherInfo(context, "KEY_NEG_FILE_ID", negFileId);

			// The page load is posted to the WebView's message queue instead of being run directly
			// from this callback.
			webView.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(SignetConfig.getSignetConfigInfo("MSSP_INPUT_PHONE_PAGE"));
				}
			});
		} else {
			// Failure only shows a short toast; there is no dialog and no callback.
			Toast.makeText(context, "fail", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
}
