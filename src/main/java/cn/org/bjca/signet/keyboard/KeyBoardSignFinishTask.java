/*
 * Finishes a group signing in the background. With the keyboard PIN and access token, it sends the
 * sign-data entries of a sign-init response to SignDataUtil.signDataFinish, together with that
 * response's data type, algorithm policy and sign type and the group ID, and keeps the returned
 * list. On success, onPostExecute clears the temporary PIN and either shows a toast or returns the
 * list through CommonSigner. On failure it stores the dialog parts in fields and starts a thread
 * that queries the key state. A Handler on the UI thread then picks which dialog to show.
 */
package cn.org.bjca.signet.keyboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

import java.util.List;

public class KeyBoardSignFinishTask extends AsyncTask<Void, Void, Boolean> {

    private UserSignInitResponse mSignInitBean;

    private String mErrMsg;

    private String mUserPin;

    private ProgressDialog mProgressDialog;

    private String mToken = null;

    private Activity activity = null;

    private WebView contentWebView;

    private String msspID;

    private int mIntentRequestCode;

    /**
     * Per-entry results from signDataFinish; they are set only when signing succeeds and are read
     * in onPostExecute.
     */
    private List<SignDataInfos> response;

    private String signDataGroupId;

    private String title;

    private String msg;

    private String posBtnMsg;

    private View.OnClickListener posListener;

    private String negBtnMsg;

    private View.OnClickListener negListener;

    /**
     * Created in onPostExecute before the key-state thread starts; the thread posts its result
     * here.
     */
    private Handler handler;

    public KeyBoardSignFinishTask() {
    }

    public KeyBoardSignFinishTask(Activity activity, String userPin_tmp,
                               String msspID, String accessToken, String function,
                               UserSignInitResponse signInitBean,
                               WebView contentWebView, int requestCode, String signDataGroupId) {
        mToken = accessToken;
        this.mSignInitBean = signInitBean;
        this.activity = activity;
        this.mUserPin = userPin_tmp;
        this.msspID = msspID;
        this.contentWebView = contentWebView;
        this.mIntentRequestCode = requestCode;
        this.signDataGroupId = signDataGroupId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task cancelled before it runs skips signing; AsyncTask then calls onCancelled instead
        // of onPostExecute, so no dialog follows from this return.
        if (isCancelled()) {
            return false;
        }
        try {
            // An empty PIN fails before any signing call and, like any other failure, leads to the
            // key-state check.
            if (StringUtils.isEmpty(mUserPin)) {
                mErrMsg = "请输入6-12位口令";
                return false;
            }
            response = SignDataUtil.signDataFinish(mSignInitBean.getSignDataInfos(), msspID, mSignInitBean.getDataType(), mSignInitBean.getAlgoPolicy(), mSignInitBean.getSignType(), mUserPin, signDataGroupId, mToken);

        } catch (SignetException e) {
            mErrMsg = e.getMessage();
            return false;

        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        DialogUtils.closeProcessDialog(mProgressDialog);
        if (result) {
            // 成功后清除tmpPin
            DeviceStore.setPlainInfo(activity, "KEY_NO_CERT_FLAG", "");
            DeviceStore.setPlainInfo(activity, "KEY_TMP_PIN", "");
            // A toast alone is used when there is no group ID or the request code is -1; otherwise
            // the results go back to the caller.
            if (StringUtils.isEmpty(signDataGroupId) || mIntentRequestCode == -1) {
                Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
            } else {
                // Only RESQ_SIGN_GROUP_RETURNPIN passes the PIN back with the results; every other
                // request code passes an empty string in its place.
                if (mIntentRequestCode == RequestCode.RESQ_SIGN_GROUP_RETURNPIN) {
                    new CommonSigner(activity).signDataBackForM2(msspID,
                            mIntentRequestCode, mSignInitBean.getAlgoPolicy(),
                            response, mSignInitBean.getSignType(), signDataGroupId, mUserPin);
                } else {
                    new CommonSigner(activity).signDataBackForM2(msspID,
                            mIntentRequestCode, mSignInitBean.getAlgoPolicy(),
                            response, mSignInitBean.getSignType(), signDataGroupId, "");
                }
            }

        } else {

            // The key-state query runs on its own thread so the UI thread is not blocked while it
            // waits.
            Thread keyStateThread = new Thread(new Runnable() {
                public void run() {

                    Message msg = Message.obtain();
                    try {

                        //检查用户key状态
                        if (SignDataUtil.checkKeyState(mToken).getState().equalsIgnoreCase("PIN_LOCKED"))
                            msg.arg1 = -1;//查询key状态成功,并且已被锁定
                        else
                            msg.arg1 = 0; // 查询key状态成功，并且未被锁定；
                    } catch (Exception e) {//锁状态未知
                        // A failed query is handled like a locked key, so the dialog offers only
                        // the back button.
                        msg.arg1 = -1;
                        mErrMsg = e.getMessage();
                    }

                    handler.sendMessage(msg);
                }
            });


            // handleMessage reads these fields only after the thread reports, so they are all set
            // before the thread starts.
            title = "提示";
            msg = mErrMsg;
            posBtnMsg = "重试";
            posListener = new View.OnClickListener() {

                public void onClick(View v) {

                    DialogUtils.closeSelectWindow();

                    // Retry reopens input with the same sign-init response and group ID: the
                    // confirm dialog for AUTH, and otherwise the number keyboard with function
                    // userSignDataFinish.
                    if (mSignInitBean.getSignType().equalsIgnoreCase("AUTH")) {

                        DialogUtils.showConfirmDlg(msspID, contentWebView,
                                activity, null, mToken,
                                mIntentRequestCode, signDataGroupId, mSignInitBean, null);
                    } else {
                        KeyBoardUtils.showNumKeyBoard(null, msspID,
                                contentWebView, activity, null, mToken,
                                mIntentRequestCode, "userSignDataFinish", signDataGroupId,
                                mSignInitBean, null);
                    }

                }
            };
            negBtnMsg = "返回";
            negListener = new View.OnClickListener() {

                public void onClick(View v) {


                    // With a real request code the caller is told of the failure with E0001 and
                    // the group ID; with -1 the windows only close.
                    if (mIntentRequestCode != -1) {
                        DialogUtils.closeSelectWindow();
                        DialogUtils.closeTipWindow();
                        new CommonSigner(activity).msspBack("", "", signDataGroupId, "E0001", mIntentRequestCode);
                    } else {
                        DialogUtils.closeSelectWindow();
                        DialogUtils.closeTipWindow();
                    }

                }
            };

            // A Handler built without a Looper binds to the current thread's looper. Because
            // onPostExecute runs on the UI thread, handleMessage shows the dialog there and not on
            // the worker thread.
            handler = new Handler() {

                @Override
                public void handleMessage(Message message) {
                    switch (message.arg1) {
                        case -1://已被锁定或锁状态未知
                            DialogUtils.showMsg(activity, title, msg,
                                    negBtnMsg, negListener);
                            break;
                        case 0: // 查询key状态成功，并且未被锁定；
                            DialogUtils.showMsg(activity, title, msg,
                                    posBtnMsg, posListener, negBtnMsg, negListener);
                            break;

                        // Any arg1 other than -1 or 0 shows no dialog.
                        default:
                            break;
                    }


                }
            };

            // 在handler创建后再启动，避免后台线程拿到空的handler
            keyStateThread.start();

        }

    }

}
