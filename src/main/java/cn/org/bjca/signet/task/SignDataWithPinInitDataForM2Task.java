/*
 * Starts a signing session for a data group on the service and, if it is accepted, hands the
 * session to SignDataWithPinForM2Task, which carries on with the user's PIN. onPreExecute shows a
 * progress dialog. doInBackground checks that the service host is reachable and posts the
 * sign-init request, leaving the reply in response or a message in mErrMsg. onPostExecute reads
 * both: on success it starts the follow-up task, and on failure it shows a tip window whose
 * confirm button reports error E0001 to the caller.
 */
package cn.org.bjca.signet.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetConfig;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.helper.protocol.UserSignInitRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils2;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;

public class SignDataWithPinInitDataForM2Task extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;

    /**
     * Opened in onPreExecute and closed at the start of onPostExecute, before either branch shows
     * its own UI.
     */
    private ProgressDialog mProgressDialog;
    //用户pin
    private String mUserPin;
    //用户mssp编号
    private String mUserMsspID;

    //TOKEN
    private String mToken;
    //SignInit返回结果
    private UserSignInitResponse response;
    /**
     * Stays null when the network check fails, so onPostExecute then falls back to its own
     * connection-failure text.
     */
    private String mErrMsg;

    private String mSignDataGroupId;

    /**
     * Not read here; it is passed unchanged to SignDataWithPinForM2Task.
     */
    private int intentRequestCode;

    public SignDataWithPinInitDataForM2Task(Context mContext, String token, String mSignDataGroupId, String userPin, String userMsspID, int intentRequestCode) {
        this.mContext = mContext;
        this.mToken = token;
        this.mSignDataGroupId = mSignDataGroupId;
        this.mUserPin = userPin;
        this.mUserMsspID = userMsspID;
        this.intentRequestCode = intentRequestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = DialogUtils2.showProcessDialog(mContext, "请稍后...");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task cancelled before it starts returns at once, before any network work.
        if (isCancelled()) {
            return false;
        }
        //网络判断
        if (!HTTPUtils.netWorkAvaliable(SignetConfig.getSignetConfigInfo("SERVICE_URL").replace("/MSSPServer/m/", ""))) {
            return false;
        }

        try {
            UserSignInitRequest request = new UserSignInitRequest();
            request.setAccessToken(mToken);
            request.setVersion("2.0");
            request.setSignDataGroupId(mSignDataGroupId);

            // onPostExecute reads response only when the result is true; a refused sign-init
            // keeps the service's message.
            response = HTTPUtils.postRequest("m2/signinit", request, UserSignInitResponse.class);
            // Only errCode "0" is success; because the constant is on the left, a null errCode
            // counts as a refusal instead of throwing.
            if (!"0".equals(response.getErrCode())) {
                mErrMsg = response.getErrMsg();
                return false;
            }
        } catch (SignetException e) {
            // A SignetException raised while posting keeps its message for the tip window, the
            // same way a service refusal does.
            mErrMsg = e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        DialogUtils2.closeProcessDialog(mProgressDialog);
        if (result) {
            // This task only opens the session: the whole response, plus its algorithm policy and
            // sign type, goes to SignDataWithPinForM2Task, which does the signing.
            SignDataWithPinForM2Task task = new SignDataWithPinForM2Task(mContext, mUserPin, mUserMsspID, mToken, response,
                    mSignDataGroupId, response.getAlgoPolicy(), response.getSignType(), intentRequestCode);
            task.execute((Void) null);
        } else {
            //提示框
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils2.closeTipWindow();
                    // The failure result carries the group ID as sign ID, request code
                    // RESQ_SIGN_GROUP_WITHPIN and status E0001.
                    ResultEntity result = new ResultEntity();
                    result.setSignId(mSignDataGroupId);
                    result.setMsg(mErrMsg == null ? "网络连接错误" : mErrMsg);
                    result.setRequestCode(RequestCode.RESQ_SIGN_GROUP_WITHPIN);
                    result.setStatus("E0001");
                    // The callback fires only when the context implements SignetCallBack;
                    // otherwise confirming just closes the window.
                    if (mContext instanceof SignetCallBack) {
                        SignetCallBack callback = (SignetCallBack) mContext;
                        callback.signDataCallBack(result);
                    }
                }
            };
            // The context must be an Activity here, or this cast throws. The shown text and the
            // callback message both fall back to fixed strings when mErrMsg is null.
            DialogUtils2.showMsg((Activity) mContext, "提示", mErrMsg == null ? "网络连接失败" : mErrMsg, "确认", listener, mSignDataGroupId);
        }
        super.onPostExecute(result);
    }


}
