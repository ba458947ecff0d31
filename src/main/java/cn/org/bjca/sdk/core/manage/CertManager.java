/*
 * Static helpers that get the Signet SDK instance, set up from the stored appId and the DoctorUrl
 * service URL. Through that instance they read a user's RSA signing certificate and user-list
 * entry, either for the stored msspId or for one passed in.
 */
package cn.org.bjca.sdk.core.manage;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.signet.CertType;
import cn.org.bjca.signet.sdk.SignetSDKInstance;

import java.util.Map;

/**
 * 证书获取
 */
public class CertManager {

    /**
     * Both the DoctorUrl lookup and the SDK instance are given the application context rather than
     * the caller's context.
     */
    public static SignetSDKInstance getSignetInstance(Context context){
        String signetAppId = CertPrefs.getString("appId");
        DoctorUrl doctorInstance = DoctorUrl.getInstance(context.getApplicationContext());
        String signetServiceUrl = doctorInstance.getXbyUrl();
        return SignetSDKInstance.getInstance(context.getApplicationContext(), signetAppId, signetServiceUrl);
    }

    /**
     * 获取当前用户的RSA签名证书
     */
    public static String getDefaultSignCert(Context context) {
        String msspId = CertPrefs.getString("msspId");
        return getRsaSignCert(context, msspId);
    }

    /**
     * 获取指定用户的RSA签名证书
     */
    public static String getRsaSignCert(Context context, String msspId) {
        String cert = null;
        // An empty or null msspId returns null without calling the SDK. Otherwise all of the
        // user's certificates are requested and only the RSA signing one is picked out; the result
        // is null if the map lacks it.
        if (!TextUtils.isEmpty(msspId)){
            //获取单例
            SignetSDKInstance instance = getSignetInstance(context);
            try {
                Map<CertType, String> certMap = instance.getUserCert(context, msspId, CertType.ALL_CERT);
                cert = certMap.get(CertType.RSA_SIGN_CERT);
            } catch (RuntimeException e) {
                // A RuntimeException is logged and then rethrown, so callers still see the
                // failure.
                Logs.e("获取证书失败", e);
                throw e;
            }
        }
        return cert;
    }

    public static String getDefaultUser(Context context) {
        String key = CertPrefs.getString("msspId");
        return getUserEntry(context, key);
    }

    public static String getUserEntry(Context context, String key) {
        SignetSDKInstance instance = getSignetInstance(context);
        Map<String, String> userList = instance.getUserList(context);
        // Returns null when the user list has no entry for the key.
        return userList.get(key);
    }

}
