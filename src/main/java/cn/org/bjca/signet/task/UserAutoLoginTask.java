/*
 * Logs a user in automatically in the background and then resumes whatever operation was waiting
 * for that login. onPreExecute shows a progress dialog. doInBackground posts the app ID from
 * DeviceStore, the msspID and the device info to "m2/userlogin". onPostExecute closes the dialog
 * and then does one of two things. On success it saves the returned access token, user name and
 * sign image per msspID and calls the matching MSSPMainActivity method. On failure it shows the
 * error, and the dialog's close button reports "E0006" through CommonSigner.msspBack.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.protocol.UserAutoLoginRequest;
import cn.org.bjca.signet.helper.protocol.UserAutoLoginResponse;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.main.MSSPMainActivity;

public class UserAutoLoginTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Selects which MSSPMainActivity continuation runs after a successful login, and is passed
     * back unchanged to msspBack on failure.
     */
    private int intentRequestCode;
    private Context context;
    private ProgressDialog progressDialog;

    private String msspID;
    private String errMsg;

    private UserAutoLoginRequest request;
    /**
     * Replaced by the parsed server reply in doInBackground; the success branch of onPostExecute
     * reads the token, user name and sign image from it.
     */
    private UserAutoLoginResponse response = new UserAutoLoginResponse();

    /**
     * Hidden so the task is only built through the three-argument constructor, which supplies the
     * context, msspID and request code that every later step reads.
     */
    @SuppressWarnings("unused")
    private UserAutoLoginTask(){}

    public UserAutoLoginTask(Context context, String  msspID, int intentRequestCode){
        this.context = context;
        this.msspID = msspID;
        this.intentRequestCode = intentRequestCode;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog handle is kept so onPostExecute can close it whichever way the login ends.
        progressDialog = DialogUtils.showProcessDialog(context, "请稍候...");

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // A task cancelled before its work begins skips the network call.
        if (isCancelled()){
            return false;
        }

        request = new UserAutoLoginRequest();
        // The app ID is read from the encrypted DeviceStore under the same key-name scheme used
        // when saving results below.
        request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
        request.setMsspID(msspID);
        request.setDeviceInfo(AndroidUtils.getDeviceInfo(context));

        try {
            // A response whose error code is not "0" returns false with its error message, which
            // the failure dialog shows.
            response = HTTPUtils.postRequest("m2/userlogin", JSONUtils.Object2JSON(request), UserAutoLoginResponse.class);
            // The error code is compared case-insensitively with "0", and only that value counts
            // as success.
            if (response.getErrCode().equalsIgnoreCase("0"))
                return true;
            errMsg = response.getErrMsg();
        } catch (Exception e) {
            // Any failure while posting or parsing ends here, and the exception's message becomes
            // the text of the failure dialog.
            errMsg = e.getMessage();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Closed before either branch, so the progress dialog never stays on screen under the
        // result handling.
        DialogUtils.closeProcessDialog(progressDialog);

        if (result){
            // The msspID is stored under a plain key, while the other values get the msspID
            // appended to their key. For example, msspID "u1" stores its token under
            // "KEY_ACCESS_TOKENu1", so each user's data is kept separately.
            DeviceStore.setCipherInfo(context, "KEY_MSSP_ID", msspID);
            DeviceStore.setCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID, response.getAccessToken());
            DeviceStore.setCipherInfo(context, "KEY_USER_NAME" + msspID, response.getUserName());
            DeviceStore.setCipherInfo(context, "KEY_SIGN_IMAGE" + msspID, response.getSignImage());

            // continue the operation that was waiting for the login
            switch (intentRequestCode){
                // Several request codes share one continuation by falling through. Any code not
                // listed reaches the default, which hands the code to certFinishResult. Every
                // branch casts context, so it must be an MSSPMainActivity.
                case RequestCode.RESQ_SIGN:
                case RequestCode.RESQ_LOGIN:
                case RequestCode.RESQ_SIGN_GROUP:
                case RequestCode.RESQ_SIGN_GROUP_RETURNPIN:
                    ((MSSPMainActivity)context).signGroup();
                    break;

                case RequestCode.RESQ_QR_LOGIN:
                case RequestCode.RESQ_QR_SIGN:
                case RequestCode.RESQ_QR_SIGN_ENTREPRISE:
                    ((MSSPMainActivity)context).qrOperation();
                    break;

                case RequestCode.RESQ_SIGN_DOCU:
                case RequestCode.RESQ_SIGN_DOCU_IMAGE:
                    ((MSSPMainActivity)context).signDocu();
                    break;

                case RequestCode.RESQ_SET_SIGN_IMG:
                    ((MSSPMainActivity)context).revertScreen();
                    break;

                case RequestCode.RESQ_CAP_SIGN_IMG:
                    ((MSSPMainActivity)context).capSignImage();
                    break;

                case RequestCode.RESQ_ADD_SIGN:
                    ((MSSPMainActivity)context).addSign();
                    break;

                case RequestCode.RESQ_REQ_OFFLINE_CERT:
                    ((MSSPMainActivity)context).reqOfflineCert();
                    break;

                default:
                    ((MSSPMainActivity)context).certFinishResult(intentRequestCode);
                    break;
            }
        }else {
            // On failure, closing the tip window also reports the outcome back through msspBack,
            // with empty strings, error code "E0006" and the original request code.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();

                    CommonSigner signer = new CommonSigner(context);
                    signer.msspBack("", "", "", "E0006", intentRequestCode);
                }
            };
            // The cast requires that the task was created with an Activity context.
            DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);
        }
    }
}
