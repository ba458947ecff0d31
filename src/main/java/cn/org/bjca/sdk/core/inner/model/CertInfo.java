package cn.org.bjca.sdk.core.inner.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.sdk.core.entity.UserBean;
import cn.org.bjca.sdk.core.manage.CertManager;
import cn.org.bjca.sdk.core.manage.CertPrefs;
import cn.org.bjca.sdk.core.utils.network.HttpAsyncTask;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.main.MSSPMainActivity;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.task.AutoLoginTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * The doctor's certificate: the signet account (CertPrefs "msspId") and its RSA signing
 * certificate, the doctor service's ids ("openId", "userId"), and signing through signet.
 */
public class CertInfo {
    /**
     * CertStore passes the application context, so no activity is held here.
     */
    private final Context context;
    /**
     * Cached on first read; reset() drops it so the next read asks CertManager again.
     */
    private String userCert;

    public CertInfo(Context context) {
        this.context = context;
    }

    public boolean hasCert() {
        return !TextUtils.isEmpty(getUserCert());
    }

    public String getOpenId() {
        return CertPrefs.getString("openId");
    }

    public String getUserCert() {
        // A null answer is not cached, so a device without a certificate is asked again on each
        // call.
        if (userCert == null) {
            userCert = CertManager.getDefaultSignCert(context);
        }
        return userCert;
    }

    /**
     * 删除本地证书数据; the signet account stays on the device and can be found back.
     */
    public void clear(Context context) {
        // CertPrefs is set up from this context before clearing; it may differ from the
        // constructor's context.
        CertPrefs.init(context);
        CertPrefs.clearAll();
    }

    public void reset() {
        userCert = null;
    }

    public UserBean getUser(Context context) {
        UserBean user = new UserBean();
        user.setName(CertManager.getDefaultUser(context));
        user.setOpenId(getOpenId());
        return user;
    }

    public void post(String url, Map<String, String> params, HttpResultListener listener) {
        new HttpAsyncTask(0, url, params, listener).execute();
    }

    /**
     * Signs the QR-login challenge as one added sign job (RSA, clear data); the result (one item,
     * no single signData) comes back to the activity's signDataCallBack.
     */
    public void startQrAuth(Activity activity, String data) {
        // The signet instance is set up before its screen is started, as in startSign.
        CertManager.getSignetInstance(activity);
        JsonObject item = new JsonObject();
        // The challenge is sent as UTF-8 Base64 without line breaks; for example, "ab" becomes
        // "YWI=".
        item.addProperty("data", Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        ArrayList<SignDataInfos> infos = new ArrayList<>();
        // Built through Gson, so only the data field of SignDataInfos is set.
        infos.add(new Gson().fromJson(item, SignDataInfos.class));
        Intent intent = new Intent(activity, MSSPMainActivity.class)
                .putExtra(MSSPConst.SIGNET_REQUEST_CODE, RequestCode.RESQ_ADD_SIGN)
                .putExtra(MSSPConst.SIGNET_MSSP_ID, CertPrefs.getString("msspId"))
                .putExtra(MSSPConst.SIGN_ADD_SIGN_INFOS, infos)
                .putExtra(MSSPConst.SIGN_ADD_SIGN_POLICY, "SHA256withRSA")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_DATA, "CLEAR_DATA")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_SIGN, "SIGN")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_MEMO, "扫码登录");
        // The same request code goes in the extra and in startActivityForResult, so the result can
        // be matched to this job.
        activity.startActivityForResult(intent, RequestCode.RESQ_ADD_SIGN);
    }

    /**
     * Signs the sign group the service prepared (signInfo = its id): with the saved PIN when PIN
     * exemption is on, else through the signet PIN keyboard, which hands the PIN back.
     */
    public void startSign(Context context, String signInfo) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        CertManager.getSignetInstance(activity);
        String msspId = CertPrefs.getString("msspId");
        // Exemption means a PIN is saved. It goes with the group through AutoLoginTask, and no
        // keyboard is shown.
        if (PinManager.getInstance().isExempt()) {
            new AutoLoginTask(activity, msspId, signInfo, CertPrefs.getString("savePin"),
                    RequestCode.RESQ_SIGN_GROUP_WITHPIN, CertPrefs.getString("appId")).execute();
        } else {
            Intent intent = new Intent(activity, MSSPMainActivity.class)
                    .putExtra(MSSPConst.SIGNET_REQUEST_CODE, RequestCode.RESQ_SIGN_GROUP_RETURNPIN)
                    .putExtra(MSSPConst.SIGNET_MSSP_ID, msspId)
                    .putExtra(MSSPConst.SIGN_GROUP_ID, signInfo);
            // RETURNPIN makes signet hand the typed PIN back, which RememberActivity can then
            // offer to save.
            activity.startActivityForResult(intent, RequestCode.RESQ_SIGN_GROUP_RETURNPIN);
        }
    }
}
