/*
 * Static store over the private "ywqData" SharedPreferences, bound to the application context by
 * the first init call. That first call also starts the security engine and copies legacy values
 * once, guarded by the "hadCompatible" flag. Every init call starts the local log. Before init has
 * run, writes are skipped, reads return an empty string and removeValue returns false.
 */
package cn.org.bjca.sdk.core.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.org.bjca.sdk.core.inner.beans.BusinessBean;
import cn.org.bjca.sdk.core.inner.beans.UserInnerBean;
import cn.org.bjca.sdk.core.inner.model.LogModel;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

import com.google.gson.Gson;

/**
 * 本地缓存
 */
public class CertPrefs {
    /**
     * Set once by init; getPrefs returns null while it is null.
     */
    private static Context appContext;

    public static void init(Context context) {
        // Only the first init does setup and migration; later calls keep the stored context.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            //初始化
            WSecurityEnginePackage.init(appContext);
            //数据迁移
            migrateLegacyData();
        }
        //本地日志
        LogModel.getInstance(appContext).start();
    }

    //-----------------------SharedPreferences 操作------------------------

    private static SharedPreferences getPrefs() {
        return appContext == null ? null : appContext.getSharedPreferences("ywqData", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    public static String getStringOrDefault(String key, String defVal) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? "" : prefs.getString(key, defVal);
    }

    public static String getString(String key) {
        SharedPreferences prefs = getPrefs();
        // Once initialised, returns null for a missing key.
        return prefs == null ? "" : prefs.getString(key, null);
    }

    public static boolean removeValue(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // Returns commit's result, which is false when the write failed.
            return editor.commit();
        }
        return false;
    }

    public static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    private static void migrateLegacyData() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Migration runs only while the flag is unset, and the flag is set after the block in
            // both cases, so the copy is done once.
            boolean migrated = prefs.getBoolean("hadCompatible", false);
            if (!migrated) {
                String appId = LegacyData.getAppId(appContext);
                String msspId = LegacyData.getMsspId(appContext);
                UserInnerBean userInnerBean = LegacyData.getUserBean(appContext);
                String oDoctorStamp = userInnerBean.getStampValue();
                String oDoctorStampPic = userInnerBean.getStampPic();
                String businessBeanJson = LegacyData.getBusinessJson(appContext);
                String stampType = null;
                // Legacy business JSON, when present, is stored unchanged under "cookie", and its
                // stamp type is parsed out for use below.
                if (businessBeanJson != null) {
                    Gson gson = new Gson();
                    putString("cookie", businessBeanJson);
                    BusinessBean businessBean = gson.fromJson(businessBeanJson, BusinessBean.class);
                    stampType = businessBean.getStampType();
                }
                // Written even when msspId is null; SharedPreferences treats a null value as
                // removing the key.
                putString("msspId", msspId);
                if (!TextUtils.isEmpty(appId)) {
                    putString("appId", appId);
                }
                // The appId is given to SignetSDKInstance before the certificate lookup, which
                // runs only for a non-empty msspId. A RuntimeException rethrown by getRsaSignCert
                // leaves this method before the flag is committed.
                if (!TextUtils.isEmpty(msspId)) {
                    //初始化密钥管家
                    SignetSDKInstance.setAppId(appId);
                    //获取证书
                    CertManager.getRsaSignCert(appContext, msspId);
                }
                //旧版印章转移
                if (!TextUtils.isEmpty(oDoctorStamp)) {
                    putString("stamp", oDoctorStamp);
                }
                if (!TextUtils.isEmpty(oDoctorStampPic)) {
                    putString("stampPic", oDoctorStampPic);
                }
                if (!TextUtils.isEmpty(stampType)) {
                    putString("stampType", stampType);
                }
            }
            // This editor was taken before the putString calls, which commit through their own
            // editors, so committing it adds only the flag.
            editor.putBoolean("hadCompatible", true);
            editor.commit();
        }
    }

}
