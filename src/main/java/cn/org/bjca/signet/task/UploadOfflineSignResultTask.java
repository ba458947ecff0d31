/*
 * Posts an UploadOfflineSignRequest to the endpoint that records local signing data, showing a
 * progress dialog while it runs. The request is created in doInBackground, and no fields are set
 * on it here. Success only closes the progress dialog. On failure an error dialog is shown, and
 * closing it reports E0008 to the caller through CommonSigner with the request code given to the
 * constructor.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.helper.protocol.MSSPResponseBase;
import cn.org.bjca.signet.helper.protocol.UploadOfflineSignRequest;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

public class UploadOfflineSignResultTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog pDialog;

    private String msspID;

    private Context context;

    private UploadOfflineSignRequest request;

    private MSSPResponseBase response;

    private String errMsg;

    private String cert;

    private int requestCode;

    /**
     * Being private, this constructor leaves the three-argument constructor as the only way to
     * build the task.
     */
    @SuppressWarnings("unused")
    private UploadOfflineSignResultTask() {
    }

    public UploadOfflineSignResultTask(Context context, String msspID, int requestCode) {
        this.context = context;
        this.msspID = msspID;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The progress dialog is shown with an empty message.
        pDialog = DialogUtils.showProcessDialog(context, "");
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        request = new UploadOfflineSignRequest();
        try {
            response = HTTPUtils.postRequest("m2/recordlocalsigndata", JSONUtils.Object2JSON(request), MSSPResponseBase.class);
            // Success means errCode "0", ignoring case. A null response or null errCode throws and
            // is turned into a failure by the catch below.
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
        DialogUtils.closeProcessDialog(pDialog);
        // Only the failure branch shows UI beyond closing the progress dialog; a successful upload
        // reports nothing to the caller.
        if (!result) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    CommonSigner signer = new CommonSigner(context);
                    // The failure is reported as E0008 with an empty signature, certificate list
                    // and ID.
                    signer.msspBack("", "", "", "E0008", requestCode);
                }
            };
            DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);
        }
        super.onPostExecute(result);
    }
}
