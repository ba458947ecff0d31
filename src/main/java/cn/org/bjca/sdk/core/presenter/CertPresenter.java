/*
 * Drives the certificate pages' actions. register and findBack remember the signet app id and
 * start signet's main activity for a result. handleResult, called with signet's result, stores the
 * account ids and asks the doctor service for the user's openId and userId. setStamp stores the
 * stamp directly. Every outcome reaches the page as a JsResultBean through callBack, but only
 * while a view is attached.
 */
package cn.org.bjca.sdk.core.presenter;

import android.app.Activity;
import android.content.Intent;

import cn.org.bjca.sdk.core.activity.view.CertView;
import cn.org.bjca.sdk.core.inner.beans.DataBean;
import cn.org.bjca.sdk.core.inner.beans.JsResultBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.values.ErrorCode;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.manage.CertPrefs;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.utils.JsonUtils;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;
import cn.org.bjca.sdk.core.values.ConstantValue;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.main.MSSPMainActivity;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetSDKInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * The certificate pages' actions: signet registration or find-back (the signet account is then
 * bound at the doctor service through the user-info API), and the doctor's stamp.
 */
public class CertPresenter<V extends CertView> {
    private final Activity activity;
    private V view;
    /**
     * Set by startSignet and read by handleResult, which stores it as "appId". handleResult must
     * therefore follow the register or findBack call that started signet.
     */
    private String appId;

    public CertPresenter(Activity activity) {
        this.activity = activity;
    }

    public void attachView(V view) {
        this.view = view;
    }

    /**
     * After this, callBack drops the results of requests still in flight rather than sending them
     * to a gone page.
     */
    public void detachView() {
        view = null;
    }

    public void register(String appId) {
        startSignet(appId, RequestCode.RESQ_REG);
    }

    public void findBack(String appId) {
        startSignet(appId, RequestCode.RESQ_FIND_BACK_USER);
    }

    public void setStamp(String stamp, String stampPic) {
        CertPrefs.putString("stamp", stamp);
        CertPrefs.putString("stampPic", stampPic);
        // Answers "0" right after storing, with no message and no data.
        callBack("0", null, null);
    }

    /**
     * A signet account was registered or found back: keep it, and get the doctor's ids for it.
     */
    public void handleResult(ResultEntity e) {
        // The account id is stored before the request, so it stays saved even if fetching the user
        // info fails.
        CertPrefs.putString("msspId", e.getMsspID());
        CertPrefs.putString("appId", appId);
        Map<String, String> params = new HashMap<>();
        params.put("msspId", e.getMsspID());
        // The client id comes from PinStore, so it is whatever client id the SDK was last given.
        params.put("clientId", PinStore.getInstance().getClientId());
        CertStore.getCertInfo(activity).post(DoctorUrl.getInstance(activity).getUserInfo(), params,
                new HttpResultListener() {
                    @Override
                    public void onSuccess(HttpResultEntity result) {
                        NetBean netBean = JsonUtils.toBean(result.getContent(), NetBean.class);
                        // A null parse result is reported as "007x001" with the parse-failed
                        // message.
                        if (netBean == null) {
                            callBack("007x001", MessageStrings.PARSE_FAILED, null);
                        } else if (netBean.check() && netBean.getData() != null) {
                            CertPrefs.putString("openId", netBean.getData().getOpenId());
                            CertPrefs.putString("userId", netBean.getData().getUserId());
                            callBack("0", netBean.getMessage(), netBean.getData());
                        } else {
                            // Other statuses pass through unchanged; for example, "500" reaches
                            // the page as "500" with the service's message.
                            callBack(ErrorCode.getErrorCode(netBean.getStatus()), netBean.getMessage(), null);
                        }
                    }

                    @Override
                    public void onFailure(HttpResultEntity result) {
                        // A transport failure gets the fixed status "2001" and the generic network
                        // tip.
                        callBack("2001", ConstantValue.ERROR_NET_TIP, null);
                    }
                });
    }

    private void startSignet(String appId, int requestCode) {
        this.appId = appId;
        // Initialises signet with the app id and the environment's service URL before its activity
        // starts; the returned instance is not kept.
        SignetSDKInstance.getInstance(activity, appId, DoctorUrl.getInstance(activity).getXbyUrl());
        // The request code is both the extra signet reads and the code the activity gets back, so
        // onActivityResult can tell registration apart from find-back.
        activity.startActivityForResult(new Intent(activity, MSSPMainActivity.class)
                .putExtra(MSSPConst.SIGNET_REQUEST_CODE, requestCode), requestCode);
    }

    private void callBack(String status, String msg, DataBean data) {
        if (view != null) {
            view.callBackJsCarryParams(new JsResultBean(status, msg, data));
        }
    }
}
