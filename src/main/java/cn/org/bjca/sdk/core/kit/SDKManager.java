/*
 * Implements the SDK entry points. Most methods first call init to prepare CertPrefs and PinStore,
 * then check in order for permissions, an existing certificate and, for signing, a stamp, before
 * either returning a status code or starting an Activity with extras. 1005 means "ready" and is
 * only passed between the check helpers; callers see 1004 (missing permissions), 1001 (no
 * certificate), 1002 (no stamp), 1003 (bad arguments), 1006 (too many ids) or 0 (Activity
 * started). Signing flows pack a RequestBean into SignDataActivity (request code 2010), and QR
 * flows go to QrOAuthActivity (2011) or QrSignActivity (2012). getUserInfo posts asynchronously
 * and hands a UserBean JSON string to a listener.
 */
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.org.bjca.qrcode.sdk.QRUtils;
import cn.org.bjca.sdk.core.manage.CertPrefs;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.manage.StampProvider;
import cn.org.bjca.sdk.core.activity.CertMainActivity;
import cn.org.bjca.sdk.core.activity.QrOAuthActivity;
import cn.org.bjca.sdk.core.activity.QrSignActivity;
import cn.org.bjca.sdk.core.activity.SignDataActivity;
import cn.org.bjca.sdk.core.entity.UserBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;
import cn.org.bjca.sdk.core.inner.beans.RequestBean;
import cn.org.bjca.sdk.core.inner.model.CertInfo;
import cn.org.bjca.sdk.core.inner.model.PinManager;
import cn.org.bjca.sdk.core.inner.values.MessageStrings;
import cn.org.bjca.sdk.core.inner.values.PinStore;
import cn.org.bjca.sdk.core.permission.PermissionActivity;
import cn.org.bjca.sdk.core.permission.PermissionChecker;
import cn.org.bjca.sdk.core.utils.CommUtils;
import cn.org.bjca.sdk.core.utils.DialogUtils;
import cn.org.bjca.sdk.core.utils.JsonUtils;
import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;
import cn.org.bjca.sdk.core.values.ConstantParams;
import cn.org.bjca.sdk.core.values.ConstantValue;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.sdk.core.values.EnvCheck;
import cn.org.bjca.sdk.core.values.EnvType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * comment: SDK方法实现类
 */
public final class SDKManager implements SdkInterface {

    /**
     * Upper bound on the id list for batch signing: 100 ids pass, and 101 give 1006 in both
     * signBatch and gainIntentForSignData.
     */
    private static final int SIGN_BATCH_MAX_NUM = 100;

    @Override
    public String getVersion() {
        return "2.1.1";
    }

    @Override
    public String setServerUrl(EnvType type) {
        // The environment type is stored on the shared PinStore singleton, and the returned URL is
        // looked up separately from that same type.
        PinStore store = PinStore.getInstance();
        store.setEnvType(type);
        return EnvCheck.getUrlByEnvType(type);
    }

    @Override
    public boolean existsCert(Context context) {
        // init runs before anything reads CertStore, so CertPrefs is ready for getCertInfo.
        init(context);

        boolean result = false;

        // Without permissions the result stays false and no certificate lookup is made; the
        // permission request (code 101) can only be shown when the context is an Activity,
        // otherwise false is returned silently.
        if (lacksPermissions(context)) {
            if (context instanceof Activity) {
                PermissionActivity.requestPermissions((Activity) context, 101, PermissionChecker
                        .REQUIRED_PERMISSIONS);
            }
        } else {
            CertInfo info = CertStore.getCertInfo(context);
            // A null CertInfo is treated the same as one without a certificate.
            result = (info != null && info.hasCert());
        }

        return result;
    }

    @Override
    public boolean existsStamp(Context context) {
        init(context);
        return StampProvider.hasStamp(context);
    }

    @Override
    public void startUrl(Context context, String clientId, int pageNum) {
        // init runs before the clientId check, so PinStore is initialised even when the call is
        // then rejected for an empty client id.
        init(context, clientId);

        if (TextUtils.isEmpty(clientId)) {
            DialogUtils.showToast(context, MessageStrings.MSG_EMPTY_CLIENT_ID);
            return;
        }

        // Any page number outside the INDEX..CERT_UPDATE range falls back to INDEX instead of
        // being rejected.
        if (pageNum > PageNum.CERT_UPDATE || pageNum < PageNum.INDEX) {
            pageNum = PageNum.INDEX;
        }
        // Only the CERT_UPDATE and SET_STAMP pages need an existing certificate; the empty first
        // branch lets every other page through.
        if (pageNum != PageNum.CERT_UPDATE && pageNum != PageNum.SET_STAMP) {
        } else if (!CertStore.getCertInfo(context).hasCert()) {
            DialogUtils.showToast(context, MessageStrings.MSG_NO_CERT);
            return;
        }
        // The client id is stored only after every check has passed, just before the page is
        // started with its "indexpage" extra.
        CertStore.setClientId(clientId);
        // 启动证书服务页
        Intent i = new Intent(context, CertMainActivity.class);
        i.putExtra("indexpage", pageNum);
        context.startActivity(i);
    }

    @Override
    public String clearCert(Context context) {
        // getCertInfo initialises CertPrefs itself, so the state is read even before init runs.
        CertInfo certInfo = CertStore.getCertInfo(context);
        init(context);
        String openId = null;

        // With no certificate, nothing is cleared and null is returned. Otherwise the open id is
        // read before clearing so it can still be returned, and an exception during clear or reset
        // is logged and swallowed, so the open id is returned anyway.
        if (certInfo.hasCert()) {
            openId = CertStore.getCertInfo(context).getOpenId();
            try {
                certInfo.clear(context);
                certInfo.reset();
            } catch (Exception e) {
                Logs.e("clearCert()", e);
            }
        }
        return openId;
    }

    @Override
    public boolean clearPin(Context context) {
        init(context);
        // An empty open id is taken to mean there is no user, so false is returned; otherwise the
        // "savePin" key is removed and true is returned whether or not the key existed.
        boolean isEmptyOpenId = TextUtils.isEmpty(CertStore.getCertInfo(context).getOpenId());
        boolean clearResult = true;
        if (isEmptyOpenId) {
            clearResult = false;
        } else {
            CertPrefs.removeValue("savePin");
        }

        return clearResult;
    }

    @Override
    public int qrDispose(Activity activity, String clientId, String qrText) {
        String templateId = null;
        // QR_ANALYZE_ERROR is returned when parsing throws, gives an empty template id, or gives a
        // template other than "b" or "c".
        int state = ConstantParams.QR_ANALYZE_ERROR;
        try {
            templateId = QRUtils.getTemplateId(qrText);
        } catch (Exception e) {
            Logs.e("二维码解析失败", e);
        }
        if (!TextUtils.isEmpty(templateId)) {
            // Each branch hands over the raw text, and the target method parses the template id
            // again on its own.
            switch (templateId) {
                case "b":
                    state = qrOauth(activity, clientId, qrText);
                    break;
                case "c":
                    state = qrSignRecipe(activity, clientId, qrText);
                    break;
                default:

                    break;
            }
        }
        return state;
    }


    @Override
    public int qrOauth(Activity activity, String clientId, String qrText) {
        // Only PinStore is initialised here; CertPrefs is first reached through existsCert inside
        // checkCanSign.
        PinStore.getInstance().init(activity, clientId);
        String templateId = null;
        int state = ConstantParams.QR_ANALYZE_ERROR;
        try {
            templateId = QRUtils.getTemplateId(qrText);
        } catch (Exception e) {
            Logs.e("二维码解析失败", e);
        }
        if (!TextUtils.isEmpty(templateId)) {

            // Here the argument check comes before the capability check, so bad arguments give
            // 1003 even when permissions or the certificate are missing; qrSignRecipe checks in
            // the opposite order.
            if (activity == null || TextUtils.isEmpty(qrText) || TextUtils.isEmpty(clientId)) {
                return 1003;
            }
            // Only 1005 continues, and 1004 or 1001 is returned unchanged. No stamp is required
            // for authorisation.
            state = checkCanSign(activity);
            if(state!= 1005){
                return state;
            }
            Intent intent = new Intent(activity, QrOAuthActivity.class);
            intent.putExtra("qrText", qrText);
            activity.startActivityForResult(intent, 2011);
            // 0 means the authorisation page was started; its outcome comes back through the
            // Activity result with request code 2011.
            state = 0;
        }
        return state;
    }

    @Override
    public int qrSignRecipe(Activity activity, String clientId, String qrData) {

        init(activity, clientId);
        String templateId = null;
        int state = ConstantParams.QR_ANALYZE_ERROR;
        try {
            templateId = QRUtils.getTemplateId(qrData);
        } catch (Exception e) {
            Logs.e("二维码解析失败", e);
        }
        if (!TextUtils.isEmpty(templateId)) {

            // The stamp check applies here, and 1004, 1001 and 1002 all take precedence over the
            // 1003 argument check below.
            state = checkCanSignP7(activity);
            if (state != 1005) {
                return state;
            }

            if (activity == null || TextUtils.isEmpty(qrData) || TextUtils.isEmpty(clientId)) {
                return 1003;
            }

            Intent intent = new Intent();
            intent.setClass(activity, QrSignActivity.class);
            intent.putExtra("clientId", clientId);
            intent.putExtra("qrData", qrData);
            activity.startActivityForResult(intent, 2012);
            state = 0;
        }
        return state;
    }

    @Override
    public int signRecipe(Activity activity, String clientId, String signData) {
        // Delegates to signData, which wraps the single id in a one-element list.
        return signData(activity, clientId, signData);
    }

    @Override
    public int signBatch(Activity activity, String clientId, List<String> signDatas) {
        init(activity, clientId);
        int state = checkCanSignP7(activity);
        if (state != 1005) {
            return state;
        }
        // After the capability check, a null or empty list or an empty clientId gives 1003; only
        // then is the size limit applied, so 101 ids give 1006 and 100 ids proceed.
        if (activity == null || signDatas == null || signDatas.size() <= 0 || TextUtils
                .isEmpty(clientId)) {
            return 1003;
        } else if (signDatas.size() > SIGN_BATCH_MAX_NUM) {
            return 1006;
        }
        // The bean carries the client id, device id, the certificate's open id and the id list,
        // and reaches SignDataActivity as the "batchRequstBean" extra with request code 2010.
        RequestBean batchRequstBean = new RequestBean();
        batchRequstBean.setClientId(clientId);
        batchRequstBean.setDeviceId(CommUtils.getDeviceId(activity));
        batchRequstBean.setOpenId(CertStore.getCertInfo(activity).getOpenId());
        batchRequstBean.setSignDataIdList(signDatas);
        Intent intent = new Intent();
        intent.setClass(activity, SignDataActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("batchRequstBean", batchRequstBean);
        activity.startActivityForResult(intent, 2010);
        return 0;
    }

    /**
     * Runs the same checks as signBatch but returns the Intent instead of starting it. The caller
     * must read the "state" extra: the class and bean are set only when it is still 1005, and
     * otherwise it holds the failure code.
     */
    public Intent gainIntentForSignData(Activity activity, String clientId, List<String> signDatas) {
        init(activity, clientId);
        Intent intent = new Intent();
        int state = checkCanSignP7(activity);
        intent.putExtra("state", state);
        if (state != 1005) {
            return intent;
        }
        if (activity == null || signDatas == null || signDatas.size() <= 0 || TextUtils
                .isEmpty(clientId)) {
            // putExtra on the same key replaces the 1005 written earlier.
            intent.putExtra("state", 1003);
        } else if (signDatas.size() > SIGN_BATCH_MAX_NUM) {
            intent.putExtra("state", 1006);
        } else {
            RequestBean batchRequstBean = new RequestBean();
            batchRequstBean.setClientId(clientId);
            batchRequstBean.setDeviceId(CommUtils.getDeviceId(activity));
            batchRequstBean.setOpenId(CertStore.getCertInfo(activity).getOpenId());
            batchRequstBean.setSignDataIdList(signDatas);
            intent.setClass(activity, SignDataActivity.class);
            intent.putExtra("clientId", clientId);
            intent.putExtra("batchRequstBean", batchRequstBean);
        }
        return intent;
    }

    @Override
    public UserBean getCertUser(Context context) {
        init(context);
        UserBean result = null;
        // Without permissions the result is null; with them, a missing certificate also gives
        // null.
        if (lacksPermissions(context)) {
            if (context instanceof Activity) {
                PermissionActivity.requestPermissions((Activity) context, 101, PermissionChecker
                        .REQUIRED_PERMISSIONS);
            }
        } else {
            // existsCert runs init and the permission check again before the certificate is read.
            result = !existsCert(context) ? null : CertStore.getCertInfo(context).getUser(context);
        }


        return result;
    }

    @Override
    public boolean isPinExempt(Context context) {
        init(context);
        // Read from the PinManager singleton only after init has prepared the stores.
        return PinManager.getInstance().isExempt();
    }

    @Override
    public void startDoctor(Context context, String clientId) {
        // Same as startUrl on the INDEX page, with all of its clientId and page checks.
        startUrl(context, clientId, PageNum.INDEX);
    }

    @Override
    public void getUserInfo(final Context context, final String clientId, final OperateListener
            listener) {
        init(context, clientId);
        // Without a certificate no request is sent, and the listener is called at once with status
        // "004x007".
        final CertInfo info = CertStore.getCertInfo(context);
        if (info.hasCert()) {
            String url = DoctorUrl.getInstance(context).getUserInfo();
            // The user id comes from the "userId" preference key and the open id from the
            // certificate.
            String userId = CertPrefs.getString("userId");
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("openId", info.getOpenId());
            params.put("clientId", clientId);
            // The request is asynchronous, so the listener runs from these callbacks and not
            // before getUserInfo returns.
            info.post(url, params, new HttpResultListener() {
                @Override
                public void onSuccess(HttpResultEntity result) {
                    NetBean netBean = null;
                    // A parse exception or a null result becomes a substitute bean with status
                    // "007x001" and the parse-failed message, so the listener always gets a
                    // result.
                    try {
                        netBean = JsonUtils.toBean(result.getContent(), NetBean.class);
                    } catch (Exception e) {
                        Logs.e("getUserInfo", e);
                    }
                    if (netBean == null) {
                        netBean = new NetBean();
                        netBean.setStatus("007x001");
                        netBean.setMessage(MessageStrings.MSG_PARSE_FAILED);
                    }
                    callbackUserBean(netBean, listener);
                }

                @Override
                public void onFailure(HttpResultEntity result) {
                    // The error body is parsed when possible, but status and message are always
                    // overwritten with "2001" and the network tip, so only its other fields
                    // survive.
                    NetBean netBean = JsonUtils.toBean(result.getContent(), NetBean.class);
                    if (netBean == null) {
                        netBean = new NetBean();
                    }
                    netBean.setStatus("2001");
                    netBean.setMessage(ConstantValue.ERROR_NET_TIP);
                    callbackUserBean(netBean, listener);
                }
            });
        } else {
            NetBean netBean = new NetBean();
            netBean.setStatus("004x007");
            netBean.setMessage(MessageStrings.MSG_NO_CERT);
            callbackUserBean(netBean, listener);
        }

    }


    private void callbackUserBean(NetBean netBean, OperateListener listener) {
        // The NetBean status and values are copied into a UserBean and sent as JSON; with a null
        // listener the result is dropped.
        UserBean uBean = new UserBean();
        uBean.setStatus(netBean.getStatus());
        uBean.setValues(netBean);
        String result = uBean.toJson();
        if (listener != null) {
            listener.callback(result);
        }
    }


    /**
     * Returns true when permissions are missing.
     */
    private boolean lacksPermissions(Context context) {
        // A new checker is built for each call, so the permission state is read fresh every time.
        PermissionChecker checker = new PermissionChecker(context);
        return checker.lacksPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
    }

    /**
     * The two overloads differ only in whether PinStore gets a client id.
     */
    private void init(Context context, String clientId) {
        CertPrefs.init(context);
        PinStore.getInstance().init(context, clientId);
    }

    private void init(Context context) {
        CertPrefs.init(context);
        PinStore.getInstance().init(context);
    }

    /**
     * Shares the signBatch path with a one-element id list, so it has no size check and uses the
     * same request code 2010.
     */
    private int signData(Activity activity, String clientId, String signDatas) {
        init(activity, clientId);
        int state = checkCanSignP7(activity);
        if (state != 1005) {
            return state;
        }
        if (activity == null || TextUtils.isEmpty(signDatas) || TextUtils.isEmpty(clientId)) {
            return 1003;
        }
        RequestBean batchRequstBean = new RequestBean();
        batchRequstBean.setClientId(clientId);
        batchRequstBean.setDeviceId(CommUtils.getDeviceId(activity));
        batchRequstBean.setOpenId(CertStore.getCertInfo(activity).getOpenId());
        List<String> signIds = new ArrayList<>();
        signIds.add(signDatas);
        batchRequstBean.setSignDataIdList(signIds);
        Intent intent = new Intent();
        intent.setClass(activity, SignDataActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("batchRequstBean", batchRequstBean);
        activity.startActivityForResult(intent, 2010);

        return 0;
    }


    /**
     * @return 1005:权限、印章、证书都存在 1002:没有印章 其余为checkCanSign的结果
     */
    private int checkCanSignP7(Activity activity) {
        // Adds the stamp check on top of checkCanSign: permissions, then certificate, then stamp.
        int state = checkCanSign(activity);

        if (state == 1005) {
            if (!StampProvider.hasStamp(activity)) {
                return 1002;
            }
            return 1005;
        }

        return state;
    }

    private int checkCanSign(Activity activity) {
        // The permission request (code 101) is a side effect, and 1004 is returned at once without
        // waiting for the user's answer.
        if (lacksPermissions(activity)) {
            PermissionActivity.requestPermissions(activity, 101, PermissionChecker
                    .REQUIRED_PERMISSIONS);
            return 1004;
        } else if (!existsCert(activity)) {
            return 1001;
        }

        return 1005;
    }
}
