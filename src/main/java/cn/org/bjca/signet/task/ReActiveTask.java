/*
 * Asks the server to re-activate this device by posting the stored app id, device info and MSSP ID
 * to "m/reactive", then reports the outcome in a toast. It shows no progress dialog. The toast
 * texts speak of sending a verification code.
 */
package cn.org.bjca.signet.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.ReActiveRequest;
import cn.org.bjca.signet.helper.protocol.ReActiveResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;

/**
 * 重新激活任务
 *
 */
public class ReActiveTask extends AsyncTask<Void, Void, Boolean> {


    private Context context;
    private ReActiveRequest request;
    private ReActiveResponse response;

    private ReActiveTask() {
    }

    public ReActiveTask(Context context) {
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        request = new ReActiveRequest();
        request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
        request.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
        request.setMsspID(DeviceStore.getCipherInfo(context, "KEY_MSSP_ID"));
        try {
            response = HTTPUtils.postRequest("m/reactive", request, ReActiveResponse.class);
        } catch (Exception e) {
            return false;
        }
        // True only means a response object came back; its error code is checked later, on the UI
        // thread.
        return response != null;


    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // False covers both an exception and a null response, and both show the same send-failed
        // toast.
        if (!aBoolean) {
            AndroidUtils.showShortToast(context, "验证码发送失败");
        } else {
            // A non-"0" code shows the server message as a long toast, so longer text stays
            // readable.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                AndroidUtils.showLongToast(context, response.getErrMsg());
            } else {
                AndroidUtils.showShortToast(context, "发送验证码成功");
            }
        }
        super.onPostExecute(aBoolean);
    }
}
