/*
 * The public contract of the SDK, reached through BJCASDK.getInstance. It covers choosing the
 * server environment, checking for a certificate and stamp, opening certificate pages, signing
 * from QR codes or data, and user information. Several calls take the clientId the operation acts
 * for.
 */
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;

import cn.org.bjca.sdk.core.entity.UserBean;
import cn.org.bjca.sdk.core.values.EnvType;

import java.util.List;

/**
 * comment: SDK对外接口
 */
public interface SdkInterface {

    /**
     * 证书服务页: DoctorUrl.getIndexPage maps each number to its page.
     */
    interface PageNum {
        /**
         * Page numbers for startUrl's pageNum argument.
         */
        int INDEX = 0;
        int SET_STAMP = 1;
        int CERT_UPDATE = 2;
    }

    /**
     * getUserInfo 的回调, result 为 UserBean 的 JSON
     */
    interface OperateListener {
        void callback(String result);
    }

    String getVersion();

    String setServerUrl(EnvType type);

    boolean existsCert(Context context);

    boolean existsStamp(Context context);

    void startUrl(Context context, String clientId, int pageNum);

    String clearCert(Context context);

    boolean clearPin(Context context);

    int qrDispose(Activity activity, String clientId, String qrText);

    int qrOauth(Activity activity, String clientId, String qrText);

    int qrSignRecipe(Activity activity, String clientId, String qrData);

    int signRecipe(Activity activity, String clientId, String signData);

    /**
     * Takes several data items, where signRecipe takes one.
     */
    int signBatch(Activity activity, String clientId, List<String> signDatas);

    UserBean getCertUser(Context context);

    boolean isPinExempt(Context context);

    void startDoctor(Context context, String clientId);

    /**
     * Returns nothing; its result arrives later through the listener.
     */
    void getUserInfo(Context context, String clientId, OperateListener listener);
}
