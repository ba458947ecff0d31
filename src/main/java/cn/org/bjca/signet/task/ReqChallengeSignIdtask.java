/*
 * Prepares a challenge signing for one MSSP account in two server calls, both authorized with the
 * access token stored under "KEY_ACCESS_TOKEN" plus msspID. The first posts to "m2/getapppolicy"
 * and saves the policy as APP_POLICY. The second posts to "m2/reqchallengesign" and saves the
 * returned sign data group ID under "REQ_OFFLICE_CERT_SIGNID" plus msspID. On success
 * CommonSigner's sign dialog opens with that ID and response; any failure shows errMsg and reports
 * "E0008".
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.AppPolicy;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.ReqAppPolicyResponse;
import cn.org.bjca.signet.helper.protocol.ReqSignIdRequest;
import cn.org.bjca.signet.helper.protocol.RequestBase;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

/**
 * 请求离线证书签名ID
 *
 */
public class ReqChallengeSignIdtask extends AsyncTask<Void, Void, Boolean> {


    private Context context;
    private ReqSignIdRequest request;
    private ProgressDialog pDialog;
    private AddSignDataJobResponse response;
    /**
     * Account id; it is appended to storage keys to read this account's token and to store its
     * sign ID.
     */
    private String msspID;
    private String errMsg;
    private RequestBase reqPolicy;
    private ReqAppPolicyResponse reqAppPolicyResponse;
    private String signId;
    private WebView contentWebView;
    private int requestCode;

    private List<SignDataInfos> resultResponse;

    private ReqChallengeSignIdtask() {
    }

    public ReqChallengeSignIdtask(Context context, String msspID, int requestCode, WebView contentWebView) {
        this.context = context;
        this.msspID = msspID;
        this.requestCode = requestCode;
        this.contentWebView = contentWebView;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = DialogUtils.showProcessDialog(context, "请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        reqPolicy = new RequestBase();
        reqPolicy.setAccessToken(DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID));
        try {
            reqAppPolicyResponse = HTTPUtils.postRequest("m2/getapppolicy", JSONUtils.Object2JSON(reqPolicy), ReqAppPolicyResponse.class);
            // The policy is parsed before it is stored, so if parsing throws, nothing is saved and
            // the task fails with that message.
            AppPolicy appPolicy = JSONUtils.JSON2Object(reqAppPolicyResponse.getAppPolicy(), AppPolicy.class);
            DeviceStore.setCipherInfo(context, "APP_POLICY", reqAppPolicyResponse.getAppPolicy());
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
        request = new ReqSignIdRequest();
        // Token is read again from storage under the same key for the second call.
        request.setAccessToken(DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID));
        try {
            response = HTTPUtils.postRequest("m2/reqchallengesign", JSONUtils.Object2JSON(request), AddSignDataJobResponse.class);
            // Only error code "0" yields a sign ID; any other code returns the server message
            // instead.
            if (response.getErrCode().equalsIgnoreCase("0")) {
                signId = response.getSignDataGroupId();
                DeviceStore.setCipherInfo(context, "REQ_OFFLICE_CERT_SIGNID" + msspID, signId);
                return true;
            } else {
                errMsg = response.getErrMsg();
                return false;
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        DialogUtils.closeProcessDialog(pDialog);
        if (aBoolean) {
            // Passes the group ID, the whole response and a freshly read access token to the sign
            // dialog.
            new CommonSigner(context).showSignDialog(msspID, null, "", contentWebView, DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID), requestCode, response.getSignDataGroupId(), null, response);
        } else {
            DialogUtils.showMsg((Activity) context, "提示", errMsg, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    // "E0008" with empty values tells the caller, under requestCode, that the
                    // challenge request failed.
                    new CommonSigner(context).msspBack("", "", "", "E0008", requestCode);
                }
            });
        }
        super.onPostExecute(aBoolean);

    }
}
