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

    public static SignetSDKInstance getSignetInstance(Context applicationContext){
        String signetAppId = CertPrefs.getString("appId");
        DoctorUrl doctorInstance = DoctorUrl.getInstance(applicationContext.getApplicationContext());
        String signetServiceUrl = doctorInstance.getXbyUrl();
        return SignetSDKInstance.getInstance(applicationContext.getApplicationContext(), signetAppId, signetServiceUrl);
    }

    /**
     * 获取当前用户的RSA签名证书
     */
    public static String getDefaultSignCert(Context applicationContext) {
        String msspId = CertPrefs.getString("msspId");
        return getRsaSignCert(applicationContext, msspId);
    }

    /**
     * 获取指定用户的RSA签名证书
     */
    public static String getRsaSignCert(Context applicationContext, String msspId) {
        String cert = null;
        if (!TextUtils.isEmpty(msspId)){
            //获取单例
            SignetSDKInstance instance = getSignetInstance(applicationContext);
            try {
                Map<CertType, String> certMap = instance.getUserCert(applicationContext, msspId, CertType.ALL_CERT);
                cert = certMap.get(CertType.RSA_SIGN_CERT);
            } catch (RuntimeException e) {
                Logs.e("获取证书失败", e);
                throw e;
            }
        }
        return cert;
    }

    public static String getDefaultUser(Context applicationContext) {
        String key = CertPrefs.getString("msspId");
        return getUserEntry(applicationContext, key);
    }

    public static String getUserEntry(Context applicationContext, String key) {
        SignetSDKInstance instance = getSignetInstance(applicationContext);
        Map<String, String> userList = instance.getUserList(applicationContext);
        return userList.get(key);
    }

}
