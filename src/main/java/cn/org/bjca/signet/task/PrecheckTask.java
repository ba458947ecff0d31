/*
 * Runs an identity precheck against the server in the background and, based on the result string,
 * chains to a device-activation, auth-code registration or self-registration task. onPreExecute
 * shows a progress dialog, creates a version "2.0" request and fills resultSet. doInBackground
 * completes the request and posts it to "m2/precheck". onPostExecute closes the dialog and picks
 * the next task. Each public constructor sets either activeCodeBean or userInfoBean and leaves the
 * other null, which decides the user type, the auth code and the branch taken; on failure a tip
 * dialog shows errMsg and its button reports "E0004" through CommonSigner.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.helper.bean.ActiveCodeBean;
import cn.org.bjca.signet.helper.bean.SelfRegUserInfo;
import cn.org.bjca.signet.helper.bean.UserInfo;
import cn.org.bjca.signet.helper.bean.UserInfoBean;
import cn.org.bjca.signet.helper.protocol.PrecheckRequest;
import cn.org.bjca.signet.helper.protocol.PrecheckResponse;
import cn.org.bjca.signet.helper.protocol.RegwithAuthCodeRequest;
import cn.org.bjca.signet.helper.utils.AndroidUtils;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * 前置检查，校验用户身份合法性
 *
 */
public class PrecheckTask extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Request code passed on to whichever follow-up task runs, or to msspBack when the precheck
     * fails.
     */
    private int intentRequestCode;
    private PrecheckRequest request;
    private PrecheckResponse response;
    private WebView webView;
    private String errMsg;
    /**
     * Precheck results that lead to device activation rather than registration; filled in
     * onPreExecute before any lookup in onPostExecute.
     */
    private Set<String> resultSet;
    private UserInfoBean userInfoBean = null;
    private ActiveCodeBean activeCodeBean;

    /**
     * Kept private so instances are made only through the two public constructors.
     */
    private PrecheckTask() {
    }

    public PrecheckTask(Context context, ActiveCodeBean activeCodeBean, int intentRequestCode, WebView webView) {
        this.context = context;
        this.intentRequestCode = intentRequestCode;
        this.activeCodeBean = activeCodeBean;
        this.webView = webView;
    }

    public PrecheckTask(Context context, UserInfoBean userInfoBean, int intentRequestCode, WebView webView) {
        this.context = context;
        this.intentRequestCode = intentRequestCode;
        this.webView = webView;
        this.userInfoBean = userInfoBean;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DialogUtils.showProcessDialog(context, "身份信息校验中,请稍候...");
        request = new PrecheckRequest();
        request.setVersion("2.0");

        resultSet = new HashSet<>();
        resultSet.add("MOBILE_CHANGED");
        resultSet.add("NEW_USER");
        resultSet.add("USER_GEN_KEY");
        resultSet.add("OLD_DEVICE");
        resultSet.add("ADD_DEVICE");
        resultSet.add("REPLACE_DEVICE");
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        // The enterprise type is chosen only when an active code exists and its operType equals
        // "ActiveEnterpriseOperator" ignoring case; the user-info path is always PERSONAL.
        if (activeCodeBean!=null&&activeCodeBean.getOperType().equalsIgnoreCase("ActiveEnterpriseOperator")){
            request.setUserType("ENTERPRISE");
        }else {
            request.setUserType("PERSONAL");
        }


        // For the active-code constructor userInfoBean is null and is sent that way.
        request.setUserInfo(userInfoBean);
        request.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
        try {
            if (activeCodeBean!=null) {
                // Auth code is the active code serialized to JSON, encoded as UTF-8 bytes, then
                // Base64; it stays in request so onPostExecute can reuse it for the registration
                // request.
                request.setAuthCode(StringUtils.base64Encode(JSONUtils.Object2JSON(activeCodeBean).getBytes("utf-8")));
            }else{
                request.setAuthCode("");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
        try {
            response = HTTPUtils.postRequest("m2/precheck", JSONUtils.Object2JSON(request), PrecheckResponse.class);
            // Only error code "0", compared ignoring case, counts as success; any other code
            // surfaces the server's own message.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                errMsg = response.getErrMsg();
                return false;
            }
            // An active code carries no user info, so only AUTHCODE_RIGHT can go on from it.
            if (userInfoBean == null && !"AUTHCODE_RIGHT".equalsIgnoreCase(response.getResult())) {
                errMsg = "激活码不正确";
                return false;
            }
            return true;
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        DialogUtils.closeProcessDialog(progressDialog);
        if (aBoolean) {
            // Both the activation and self-registration branches read userInfoBean. It is null
            // when the task was built from an active code, whose other results fail above.
            if (resultSet.contains(response.getResult())) {
                UserInfo userInfo = new UserInfo();
                userInfo.setName(userInfoBean.getName());
                userInfo.setIdCard(userInfoBean.getIdCard());
                userInfo.setIdCardType(userInfoBean.getIdCardType());
                new ActiveDeviceTask(context, webView, userInfo, intentRequestCode).execute(new Void[]{null});
            } else if (response.getResult().equalsIgnoreCase("AUTHCODE_RIGHT")) {
                // Rebuilds the registration request from the same app id, auth code and user type
                // as the precheck, with device info read again.
                RegwithAuthCodeRequest authCodeRequest = new RegwithAuthCodeRequest();
                authCodeRequest.setAppId(DeviceStore.getCipherInfo(context, "KEY_APP_ID"));
                authCodeRequest.setAuthCode(request.getAuthCode());
                authCodeRequest.setDeviceInfo(AndroidUtils.getDeviceInfo(context));
                authCodeRequest.setUserType(request.getUserType());
                new RegwithAuthCodeTask(context, authCodeRequest, webView, intentRequestCode).execute(new Void[]{null});
            }else {
                // Any other result means self-registration, which adds both ID card pictures and
                // the mobile number from plain storage.
                SelfRegUserInfo userInfo = new SelfRegUserInfo();
                userInfo.setName(userInfoBean.getName());
                userInfo.setIdCard(userInfoBean.getIdCard());
                userInfo.setIdCardType(userInfoBean.getIdCardType());
                userInfo.setIdCardPositivePicture(userInfoBean.getIdCardPositivePicture());
                userInfo.setIdCardNegtivePicture(userInfoBean.getIdCardNegtivePicture());
                userInfo.setMobile(DeviceStore.getPlainInfo(context, "KEY_USER_MOBILE"));
                userInfo.setMobile(DeviceStore.getPlainInfo(context, "KEY_USER_MOBILE"));

                new SelfRegTask(context, userInfo, intentRequestCode, webView).execute(new Void[]{null});

            }
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeTipWindow();
                    // Empty values plus the "E0004" code report the failed precheck back to the
                    // caller under intentRequestCode.
                    new CommonSigner(context).msspBack("", "", "", "E0004", intentRequestCode);

                }
            };


            // Casts context to Activity, so the task must be built with an Activity context.
            DialogUtils.showMsg((Activity) context, "提示", errMsg, "关闭", listener);

        }
        super.onPostExecute(aBoolean);
    }
}
