/*
 * Verifies the user's encrypted PIN with the server and records the outcome for fingerprint use.
 * doInBackground posts the PIN with the stored access token and version 1.0. onPostExecute closes
 * the progress dialog, sets the per-account bcheck_finger flag to 1 or 0, and reports back through
 * MSSPMainActivity.checkPinBack.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.PinVerifyRequest;
import cn.org.bjca.signet.helper.protocol.PinVerifyResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.MSSPMainActivity;

public class PinVerifyTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private PinVerifyRequest request;
	private PinVerifyResponse response;
	private String encPin;
	private String errMsg;
	private String msspID;
	private ProgressDialog pDialog;

	private PinVerifyTask() {

	}

	/**
	 * The context must be an MSSPMainActivity, since onPostExecute casts it to one to report the
	 * result.
	 */
	public PinVerifyTask(Context context, String encPin, String msspID) {
		this.context = context;
		this.encPin = encPin;
		this.msspID = msspID;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		request = new PinVerifyRequest();
		request.setPin(encPin);
		request.setAccessToken(DeviceStore.getCipherInfo(context,
				"KEY_ACCESS_TOKEN" + msspID));
		request.setVersion("1.0");
		try {
			response = HTTPUtils.postRequest("m/checkpin",
					JSONUtils.Object2JSON(request), PinVerifyResponse.class);
			// Any error code other than "0" (case ignored) or any thrown exception fails the
			// check, with a message that the dialog shows.
			if (!response.getErrCode().equalsIgnoreCase("0")) {
				errMsg = response.getErrMsg();
				return false;
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			return false;
		}

		return true;
	}

	protected void onPostExecute(Boolean ret) {
		DialogUtils.closeProcessDialog(pDialog);

		if (ret) {
			DeviceStore.setCipherInfo(context, "bcheck_finger" + msspID,
					"1");
			((MSSPMainActivity) context).checkPinBack("0000", "操作成功");
		} else {
			// A failed check also clears the stored fingerprint result for this account; the
			// caller hears of the failure only when the dialog's button is pressed, with the same
			// failure text as both arguments.
			DeviceStore.setCipherInfo(context, "bcheck_finger" + msspID,
					"0");
			DeviceStore.setCipherInfo(context,
					"KEY_FINGER_ENC_RESULT" + msspID, "");
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.closeTipWindow();
					((MSSPMainActivity) context).checkPinBack("指纹设置失败",
							"指纹设置失败");
				}
			};
			DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);
		}

		super.onPostExecute(ret);
	}

}
