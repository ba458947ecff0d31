/*
 * Replaces the user's personal seal image on the service and then keeps a local copy. The image is
 * sent as base64 with any PNG data-URL prefix removed, together with the account's stored access
 * token. Only after the service accepts the image is the same stripped value written to the cipher
 * store under "KEY_SIGN_IMAGE" plus the MSSP ID. Success is then reported with "0000" through
 * CommonSigner.setSignBack. On failure a dialog shows the error, and closing it sends no callback.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.protocol.UpdateUserSealRequest;
import cn.org.bjca.signet.helper.protocol.UpdateUserSealResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class UpdateUserSealTask extends AsyncTask<Void, Void, Boolean> {

    private Context context = null;
    /**
     * This may start with "data:image/png;base64,". The prefix is stripped the same way both for
     * the request and for storage, so the sent and stored values match.
     */
    private String imgCode;
    //返回的错误消息
    private String errMsg;

    private String msspID;

    //接口信息
    private UpdateUserSealRequest request;
    private UpdateUserSealResponse response;

    //进度条
    private ProgressDialog progressDialog;

    private int requestCode;

    /**
     * Being private, this constructor leaves the four-argument constructor as the only way to
     * build the task.
     */
    @SuppressWarnings("unused")
    private UpdateUserSealTask() {
    }

    public UpdateUserSealTask(Context context, String msspID, String imgCode, int requestCode) {
        this.context = context;
        this.imgCode = imgCode;
        this.msspID = msspID;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtils.showProcessDialog(context, "签名更新中,请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        request = new UpdateUserSealRequest();
        request.setAccessToken(DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID));
        // replace removes every occurrence of the prefix, so "data:image/png;base64,ABC" becomes
        // "ABC", and a value without the prefix passes through unchanged.
        request.setImage(imgCode.replace("data:image/png;base64,", ""));
        try {
            // The request is serialized to JSON before posting, while the M2 sign-init and
            // live-image tasks pass the request object itself.
            response = HTTPUtils.postRequest("m/updatepersonalseal", JSONUtils.Object2JSON(request), UpdateUserSealResponse.class);
            // The comparison with "0" ignores case. A null errCode throws here, and the catch of
            // Exception below turns that into a failure.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                errMsg = response.getErrMsg();
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        DialogUtils.closeProcessDialog(progressDialog);
        if (result) {
            // The local copy is written only in the success branch, so a refused upload leaves the
            // previously stored image in place.
            DeviceStore.setCipherInfo(context, "KEY_SIGN_IMAGE" + msspID, imgCode.replace("data:image/png;base64,", ""));
            CommonSigner signer = new CommonSigner(context);
            signer.setSignBack("0000", requestCode);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                }
            };
            // The dialog only closes itself; the caller receives no result on failure.
            DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);
        }
        super.onPostExecute(result);
    }

}
