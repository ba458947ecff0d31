/*
 * Checks that the signing server is reachable before a request goes ahead, and on the way uploads
 * a pending crash log. doInBackground returns false only when the network check fails; a missing,
 * failed or rejected log upload is just logged and the task still returns true. onPostExecute then
 * either hands control to the supplied IReqProcess or shows a dialog whose close button returns
 * E0006 to the caller.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import cn.org.bjca.signet.IReqProcess;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.helper.protocol.ReportBugResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.io.File;
import java.io.FileInputStream;

public class NetCheckTask extends AsyncTask<Void, Void, Boolean> {
	
	private Activity mActivity;
	private IReqProcess ireq;
	private int intentRequestCode;

	public NetCheckTask(Activity activity,IReqProcess ireq,int intentRequestCode){
		
		this.mActivity=activity;
		this.ireq=ireq;
		this.intentRequestCode=intentRequestCode;
		
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		
		String mUrl = SignetConfig.getSignetConfigInfo("SERVICE_URL");
    	// Removing the service path leaves the base address, so reachability is tested against the
    	// server root rather than the API path.
    	mUrl = mUrl.replace("/MSSPServer/m/", "");
    	boolean mNet = HTTPUtils.netWorkAvaliable(mUrl);
    	if(!mNet)return false;
    	//网络正常，继续尝试上传错误日志
    	try{
			String crashFileName = mActivity.getFilesDir().getPath() + "/" + "msspcrash.log";
			File crashFile = new File(crashFileName);
			if(crashFile.exists()){
				//读出这个文件,如果正确上传后删除文件
				try{
					FileInputStream fileInput = new FileInputStream(crashFile);
					int size = fileInput.available();		
					// At most 16 KB is sent: a 20000-byte log yields a 16384-byte buffer and the
					// rest is dropped, and the file is deleted only after the server answers with
					// error code "0".
					if(size > 16*1024)size=16*1024;
					
					byte[] buffer = new byte[size];
					fileInput.read(buffer,0,size);
					fileInput.close();
					
					// Decodes the bytes with the platform's default charset.
					String log = new String(buffer);					
					ReportBugResponse response = HTTPUtils.postRequest("m/reportbug", log, ReportBugResponse.class);
					if(response.getErrCode().equals("0")){
						crashFile.delete();
					}
				}catch(Exception ex){
					Log.e(getClass().getName(), "错误日志上传失败。",ex);
				}															    		

			}
		}catch(Exception ex){
			Log.e(getClass().getName(), "上传错误文件错误",ex);
		}

		return true;
	}
	
	protected void onPostExecute(final Boolean status) {
		super.onPostExecute(status);
		
		if(status){
			// Runs only after the server was found reachable, whatever happened to the log upload.
			this.ireq.reqProcess();
		}else{
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					CommonSigner signer = new CommonSigner(mActivity);
					signer.msspBack("", "", "", "E0006", intentRequestCode);
				}
			};
			DialogUtils.showMsg(mActivity, "提示", "当前网络不可用，请检查网络连接", "关闭", listener);
		}
	}

}
