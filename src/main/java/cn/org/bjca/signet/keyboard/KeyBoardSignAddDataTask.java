/*
 * Signs a job's pending data in the background after the user enters a PIN, then routes the
 * result. onPreExecute shows a progress dialog. doInBackground passes the job's sign data, data
 * type, algorithm policy and sign type, together with the PIN, group id and token, to
 * SignDataUtil.signDataFinish. onPostExecute closes the dialog and then returns the signed list,
 * starts an offline-certificate request or shows a toast. On failure it offers a dialog whose
 * retry reopens PIN entry. The nine-argument constructor fills the fields; the no-argument one
 * leaves them null.
 */
package cn.org.bjca.signet.keyboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.task.ReqOfflineCertTask;

import java.util.List;

public class KeyBoardSignAddDataTask extends AsyncTask<Void, Void, Boolean> {

    private String mUserPin, mToken, signDataGroupId;
    private String mErrMsg, msspID;
    /**
     * The job from which doInBackground reads what to sign and how; it is reused for the success
     * callback and for retry.
     */
    private AddSignDataJobResponse mSignAddDataBean;

    private ProgressDialog mProgressDialog;
    private Activity activity = null;
    /**
     * The value -1 means there is no request to answer, RESQ_REQ_OFFLINE_CERT chains to an
     * offline-certificate request, and any other value reports back through CommonSigner.
     */
    private int mIntentRequestCode;
    private WebView contentWebView;
    /**
     * The signed data produced in the background, handed to signDataBackForM2 on success.
     */
    private List<SignDataInfos> response = null;
    /**
     * Set to SIGN only for the offline-certificate request code; otherwise it stays null.
     */
    private String mSignType;

    public KeyBoardSignAddDataTask() {

    }

    public KeyBoardSignAddDataTask(Activity activity, String mUserPin, String msspID, String mToken, String function, AddSignDataJobResponse mSignAddDataBean, WebView contentWebView, int requestCode, String signDataGroupId) {
        this.mToken = mToken;
        this.mSignAddDataBean = mSignAddDataBean;
        this.activity = activity;
        this.mUserPin = mUserPin;
        this.msspID = msspID;
        this.contentWebView = contentWebView;
        mIntentRequestCode = requestCode;
        this.signDataGroupId = signDataGroupId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = DialogUtils.showProcessDialog(activity, "请稍候...");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // An empty PIN fails at once with a prompt asking for a 6-12 digit passphrase, and the
            // signer is never called.
            if (StringUtils.isEmpty(mUserPin)) {
                mErrMsg = "请输入6-12位口令";
                return false;
            }
            if (mIntentRequestCode == RequestCode.RESQ_REQ_OFFLINE_CERT) {
                mSignType = "SIGN";
            }
            response = SignDataUtil.signDataFinish(mSignAddDataBean.getSignDataInfos(),
                    msspID,
                    mSignAddDataBean.getDataType(),
                    mSignAddDataBean.getAlgoPolicy(),
                    mSignAddDataBean.getSignType(),
                    mUserPin,
                    signDataGroupId, mToken);
        } catch (SignetException e) {
            // Only SignetException is caught, and its message becomes the failure dialog text;
            // other exceptions are not caught here.
            mErrMsg = e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        DialogUtils.closeProcessDialog(mProgressDialog);
        // Success clears the two stored entries by writing empty strings, then takes one route. A
        // non-empty group id with a request code other than -1 and the offline code returns the
        // signed list. The offline code starts ReqOfflineCertTask with the same PIN. Anything
        // else, such as an empty group id, only shows a toast saying signing succeeded.
        if (success) {
            DeviceStore.setPlainInfo(activity, "KEY_NO_CERT_FLAG", "");
            DeviceStore.setPlainInfo(activity, "KEY_TMP_PIN", "");
            if (!StringUtils.isEmpty(signDataGroupId) && mIntentRequestCode != -1 && mIntentRequestCode != RequestCode.RESQ_REQ_OFFLINE_CERT) {
                CommonSigner signer = new CommonSigner(activity);
                signer.signDataBackForM2(msspID, mIntentRequestCode, mSignAddDataBean.getAlgoPolicy(), response, mSignAddDataBean.getSignType(), signDataGroupId, "");
            } else {
                if (mIntentRequestCode == RequestCode.RESQ_REQ_OFFLINE_CERT) {
                    ReqOfflineCertTask reqOfflineCertTask = new ReqOfflineCertTask(activity, mUserPin, msspID, signDataGroupId, mIntentRequestCode);
                    reqOfflineCertTask.execute((Void) null);
                } else {
                    Toast.makeText(activity, "签名成功", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Retry reopens entry: the confirm dialog for AUTH, otherwise the number keyboard with
            // "userSignDataFinish", which routes 1036 and 1050 back to this task.
            View.OnClickListener goonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeSelectWindow();
                    if ("AUTH".equalsIgnoreCase(mSignType)) {
                        DialogUtils.showConfirmDlg(msspID, contentWebView, activity, null, mToken, mIntentRequestCode, signDataGroupId, null, mSignAddDataBean);
                    } else {
                        if(mIntentRequestCode==RequestCode.RESQ_REQ_OFFLINE_CERT){
                        KeyBoardUtils.showNumKeyBoard(null, msspID, contentWebView, activity, null, mToken, mIntentRequestCode, "userSignDataFinish", signDataGroupId, null, mSignAddDataBean);}
                        else {
                            KeyBoardUtils.showNumKeyBoard(null, msspID, contentWebView, activity, null, mToken, mIntentRequestCode, "userSignDataFinish", signDataGroupId, null, mSignAddDataBean);
                        }
                    }
                }
            };
            // Back always closes the dialog, and when a request code is present it first reports
            // error code E0001 for the group through msspBack.
            View.OnClickListener backItem = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIntentRequestCode != -1) {
                        DialogUtils.closeSelectWindow();
                        CommonSigner signer = new CommonSigner(activity);
                        signer.msspBack("", "", signDataGroupId, "E0001", mIntentRequestCode);
                    } else {
                        DialogUtils.closeSelectWindow();
                    }
                }
            };
            String title = "提示";
            String message = mErrMsg;
            String goonBtnText = "重试";
            String backBtnText = "返回";
            // The failure dialog, titled with a notice, shows mErrMsg (either the empty-PIN prompt
            // or the signer's exception message) with Retry and Back buttons.
            DialogUtils.showMsg(activity, title,
                    message,
                    goonBtnText,
                    goonListener,
                    backBtnText,
                    backItem);
        }
    }
}
