/*
 * Signs a document with the user's PIN and returns the result through CommonSigner. The
 * constructor reads the access token from the cipher store under a key made from the MSSP ID.
 * doInBackground rejects an empty PIN without calling the server; otherwise it calls
 * SignDataUtil.signDocu and keeps either the signature or the error text. onPostExecute passes the
 * signature and the stored RSA certificate list to msspBack with status "0000". On failure it
 * shows a dialog: Retry reopens the signing dialog with the same inputs, and Cancel reports E0006.
 */
package cn.org.bjca.signet.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.core.SignDataUtil;
import cn.org.bjca.signet.helper.utils.DialogUtils;
import cn.org.bjca.signet.helper.utils.StringUtils;
import cn.org.bjca.signet.main.CommonSigner;

@SuppressLint("NewApi")
public class SignDocuTask extends AsyncTask<Void, Void, Boolean> {

    private Context context = null;
    private String mSignResult;

    private String msspID;
    private String mDocuId;
    /**
     * Set only by the full constructor; the no-argument constructor leaves this and every other
     * field unset.
     */
    private String mToken = null;
    private String mUserPin;
    private ProgressDialog mProgressDialog;
    private String mError;
    /**
     * Starts as an empty string, but the full constructor replaces it with the img argument as
     * given.
     */
    private String mSignImg = "";
    private int requestCode;
    private WebView webView;

    public SignDocuTask() {

    }

    public SignDocuTask(String msspID, Context context, String docuId, String userPin,
                        WebView webView, String img, int requestCode) {
        this.msspID = msspID;
        this.mDocuId = docuId;
        this.mUserPin = userPin;
        this.context = context;
        this.webView = webView;
        this.mSignImg = img;
        this.requestCode = requestCode;
        // The token key is "KEY_ACCESS_TOKEN" followed by the MSSP ID, the same scheme
        // UpdateUserSealTask uses.
        this.mToken = DeviceStore.getCipherInfo(context, "KEY_ACCESS_TOKEN" + msspID);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = DialogUtils.showProcessDialog(context, "签名中...");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // An empty PIN ends the task with a prompt about the 6–12 character PIN length, and
            // the server is not called.
            if (StringUtils.isEmpty(mUserPin)) {
                mError = "请输入6-12位口令";
                return false;
            } else {
                mSignResult = SignDataUtil.signDocu(
                        msspID, mDocuId, mUserPin,
                        mToken, mSignImg);
                return true;
            }
        } catch (SignetException e) {
            // Each false path sets mError, because onPostExecute calls mError.contains on failure.
            mError = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        DialogUtils.closeProcessDialog(mProgressDialog);
        if (success) {
            // The certificate list is read per account, from key "RSA_SIGN_CERT" plus the MSSP ID.
            String rsaCertList = DeviceStore.getCipherInfo(context, "RSA_SIGN_CERT" + msspID);
            CommonSigner signer = new CommonSigner(context);
            // Success reports with RequestCode.RESQ_SIGN_DOCU, while the cancel path below reports
            // with the requestCode passed in.
            signer.msspBack(mSignResult, rsaCertList, mDocuId, "0000", RequestCode.RESQ_SIGN_DOCU);
        } else {
            // 验证失败弹框
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retry builds a fresh CommonSigner and reopens the signing dialog with the
                    // same document, WebView, image and request code, so the user can enter the
                    // PIN again.
                    DialogUtils.closeSelectWindow();
                    CommonSigner signer = new CommonSigner(context);
                    signer.showSignDocuDialog(msspID, mDocuId, webView, mSignImg, requestCode);
                }
            };
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.closeSelectWindow();
                    DialogUtils.closeTipWindow();
                    CommonSigner signer = new CommonSigner(context);
                    // Cancel closes both dialog kinds and reports E0006 with an empty signature,
                    // certificate list and document ID.
                    signer.msspBack("", "", "",
                            "E0006", requestCode);
                }
            };
            // A message that contains the word for frozen or the word for locked gets only a
            // Cancel button. Any other error gets both Retry and Cancel.
            if (mError.contains("冻结") || mError.contains("锁定")) {
                DialogUtils.showMsg((Activity) context, "提示", mError, "取消", cancelListener);
            } else {
                DialogUtils.showMsg((Activity) context, "提示", mError, "重试", listener, "取消", cancelListener);
            }
        }
    }
}
