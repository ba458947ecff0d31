/*
 * Runs a QR-code login authorization and returns its outcome to the calling screen. onCreate
 * decodes the "qrText" extra, keeps the entity's uuid in mUuId and passes the entity's data to
 * CertInfo.startQrAuth. signDataCallBack takes the signing result and, on success, posts an
 * OAuthRequestBean to the OAuth token URL. That request combines the uuid, the single signature,
 * the stored user certificate, the open id and the device id. A parse failure, an invalid or
 * cancelled signature, a network failure and every server reply all end in close.
 */
package cn.org.bjca.sdk.core.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.org.bjca.qrcode.sdk.QREntity;
import cn.org.bjca.qrcode.sdk.QRUtils;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.activity.view.MaterialDialog;
import cn.org.bjca.sdk.core.bean.ResultBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.beans.OAuthRequestBean;
import cn.org.bjca.sdk.core.inner.model.CertInfo;
import cn.org.bjca.sdk.core.inner.model.HttpRequestClient;
import cn.org.bjca.sdk.core.inner.values.ErrorCode;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.utils.CommUtils;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.sdk.ResultEntity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class QrOAuthActivity extends BaseActivity {
    public MaterialDialog mMaterialDialog = null;
    private FrameLayout mFrameLayout;
    private TextView mTvLoading;
    /**
     * Set in onCreate from the parsed QR and read in signDataCallBack as the request's uuid.
     */
    private String mUuId;
    private String mClientId;
    private String pin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initRootView());
        Intent intent = getIntent();
        QREntity entity = null;
        try {
            // If analyzeQR throws, the exception is only logged and entity stays null, which leads
            // to the "2002" close below.
            entity = QRUtils.analyzeQR(intent.getStringExtra("qrText"));
        } catch (Exception e) {
            Logs.e("QrOAuthActivity", e);
        }
        // A QR that parses but carries empty data is rejected the same way as one that fails to
        // parse.
        if (entity != null && !TextUtils.isEmpty(entity.getData())) {
            // The uuid is stored before signing starts so that the signature handling can attach
            // it to the OAuth request.
            mUuId = entity.getUuid();
            CertInfo certInfo = CertStore.getCertInfo(this);
            certInfo.startQrAuth(this, entity.getData());
        } else {
            close("2002", "二维码解析失败");
        }
    }

    /**
     * Builds a full-screen FrameLayout holding a centered white loading TextView that starts GONE.
     * Nothing in this class makes it visible.
     */
    private FrameLayout initRootView() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTvLoading = new TextView(this);
        mTvLoading.setText(MessageStrings.LOADING);
        mTvLoading.setBackgroundColor(Color.WHITE);
        mTvLoading.setVisibility(View.GONE);
        mTvLoading.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        if (mFrameLayout != null && mTvLoading != null) {
            mFrameLayout.addView(mTvLoading, params);
        }
        return mFrameLayout;
    }

    @Override
    public void signDataCallBack(ResultEntity resultEntity) {
        if (resultEntity == null) {
            close("3000", MessageStrings.NULL_RESULT);
        } else if (resultEntity.getStatus().equals("0000")) {
            String signId = resultEntity.getSignId();
            String signData = resultEntity.getSignData();
            List<SignDataReturnInfo> signDatas = resultEntity.getSignDatas();
            // Only a result with exactly one signed entry and an empty signData string is
            // accepted. For example, two entries, or one entry with signData "abc", closes with
            // "3000".
            if (signDatas == null || signDatas.size() != 1 || !TextUtils.isEmpty(signData)) {
                close("3000", MessageStrings.SIGN_DATA_INVALID);
                return;
            }
            CertInfo certInfo = CertStore.getCertInfo(this);
            // The signature of that single entry is what the server receives as signData.
            String signature = signDatas.get(0).getSignature();
            OAuthRequestBean requestBean = new OAuthRequestBean();
            requestBean.setUuid(mUuId);
            String userCert = certInfo.getUserCert();
            String openId = certInfo.getOpenId();
            String deviceId = CommUtils.getDeviceId(this);
            requestBean.setUserCert(userCert);
            requestBean.setSignData(signature);
            requestBean.setOpenId(openId);
            requestBean.setDeviceId(deviceId);
            String url = DoctorUrl.getInstance(this).getOAuthToken();
            HttpRequestClient.getInstance().sendOAuthSign(url, requestBean, new HttpResultListener() {
                @Override
                public void onSuccess(HttpResultEntity result) {
                    String json = result.getContent();
                    NetBean netBean = null;
                    try {
                        Gson gson = new Gson();
                        // Gson returns null for empty content and throws JsonSyntaxException for
                        // malformed JSON. In both cases netBean stays null and the reply closes
                        // with "007x001".
                        netBean = gson.fromJson(json, NetBean.class);
                    } catch (JsonSyntaxException e) {
                        Logs.e("submitQrOAuthSign()", e);
                    }
                    // check() decides success, which closes with code "0" and the server's
                    // message. A failed check maps the server status through
                    // ErrorCode.getErrorCode.
                    if (netBean != null && netBean.check()) {
                        close("0", netBean.getMessage());
                    } else if (netBean == null) {
                        close("007x001", MessageStrings.PARSE_FAILED);
                    } else {
                        close(ErrorCode.getErrorCode(netBean.getStatus()), netBean.getMessage());
                    }

                }

                @Override
                public void onFailure(HttpResultEntity result) {
                    // The transport status becomes the code string, so a status of 404 is returned
                    // as "404" with the NETWORK_FAILED message.
                    close(String.valueOf(result.getStatus()), MessageStrings.NETWORK_FAILED);
                }
            });
        } else if (resultEntity.getStatus().equals("E0006")) {// 取消
            // Any status other than "0000" and "E0006" falls through to "007x001" with the
            // engine's message.
            close("3000", resultEntity.getMsg());
        } else {
            close("007x001", resultEntity.getMsg());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of 0 is RESULT_CANCELED, so a cancelled child screen closes with "3000".
        if (resultCode == 0) {
            close("3000", "操作取消");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The result is always RESULT_OK, even for error codes, so the caller must read the code
     * inside the "oauthBack" JSON.
     */
    private void close(String code, String msg) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("oauthBack", new ResultBean(code, msg).toJson());
        finish();
    }

    @Override
    public void finish() {
        mTvLoading = null;
        super.finish();
    }
}
