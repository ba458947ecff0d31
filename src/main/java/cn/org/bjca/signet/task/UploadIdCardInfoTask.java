/*
 * Sends the user's name, ID number and head image, as read from the plain store, to the
 * identity-upload endpoint together with the caller's app ID. The request is built in onPreExecute
 * on the UI thread, doInBackground posts it, and onPostExecute acts on the outcome. On success the
 * activity gets a result intent carrying the request code, "0000", and the stored name, ID number
 * and validity period, and then finishes. No progress dialog is shown while the request runs.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.UploadIdCardInfoRequest;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class UploadIdCardInfoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Supplied by the caller here, whereas UploadIDPicTask reads its app ID from the cipher store.
     */
    private String appId;

    private Activity mActivity;
    private UploadIdCardInfoRequest request;
    private MSSPResponseBase responseBase;
    private String errMsg;

    private int intentRequestCode;

    public UploadIdCardInfoTask(String appId, Activity mActivity, int intentRequestCode) {
        this.mActivity = mActivity;
        this.intentRequestCode = intentRequestCode;
        this.appId = appId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // These store reads happen before the background thread starts, so doInBackground only
        // serializes and posts the request.
        String uName = DeviceStore.getPlainInfo(mActivity, "KEY_USER_NAME_INFO");
        String uIdnum = DeviceStore.getPlainInfo(mActivity, "KEY_USER_IDNUM_INFO");
        String uImage = DeviceStore.getPlainInfo(mActivity, "KEY_IDCARD_HEAD_CODE");
        request = new UploadIdCardInfoRequest();
        request.setAppId(appId);
        request.setIdCard(uIdnum);
        // The ID card type is fixed as "SF", the same as in UploadIDPicTask.
        request.setIdCardType("SF");
        request.setImage(uImage);
        request.setName(uName);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        try {
            responseBase = HTTPUtils.postRequest("m2/uploadidcardimage", JSONUtils.Object2JSON(request), MSSPResponseBase.class);
            // The error text is taken even when the call succeeds; only the failure branch
            // displays it.
            errMsg = responseBase.getErrMsg();
            // Only an errCode equal to "0", ignoring case, counts as success. A null errCode
            // throws and is handled by the catch below.
            return responseBase.getErrCode().equalsIgnoreCase("0");
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("requestCode", intentRequestCode);
            resultIntent.putExtra("resultCode", "0000");
            resultIntent.putExtra("resultMsg", "SUCCESS");

            // The validity period is returned to the caller but is never part of the upload
            // request.
            String uName = DeviceStore.getPlainInfo(mActivity, "KEY_USER_NAME_INFO");
            String uIdnum = DeviceStore.getPlainInfo(mActivity, "KEY_USER_IDNUM_INFO");
            String uPeriod = DeviceStore.getPlainInfo(mActivity, "KEY_USER_PERIOD_INFO");
            resultIntent.putExtra("ocrName", uName);
            resultIntent.putExtra("ocrCardNumber", uIdnum);
            resultIntent.putExtra("ocrPeriod", uPeriod);

            // intentRequestCode is passed as the activity's result code and is also sent in the
            // "requestCode" extra.
            mActivity.setResult(intentRequestCode, resultIntent);
            mActivity.finish();
        } else {
            // On failure the error is shown; closing it returns E0006 to the caller.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    new CommonSigner(mActivity).msspBack("", "", "", "E0006", intentRequestCode);
                }
            };
            DialogUtils.showMsg(mActivity, "提示", errMsg, "关闭", listener);
        }

        super.onPostExecute(result);
    }
}
