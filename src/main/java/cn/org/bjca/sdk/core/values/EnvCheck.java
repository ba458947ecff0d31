package cn.org.bjca.sdk.core.values;

import android.text.TextUtils;

/**
 * comment: 各环境的服务地址. The system property "ywq.serverUrl" points every environment at
 * another doctor service (e.g. a stand-in on this machine).
 */
public class EnvCheck {

    public static String getUrlByEnvType(EnvType type) {
        // A non-empty property wins over type for every environment.
        String configured = System.getProperty("ywq.serverUrl");
        if (!TextUtils.isEmpty(configured)) {
            return configured.endsWith("/") ? configured : configured + "/";
        }
        if (type == EnvType.DEV) {
            return "http://dv.signapp.example/";
        } else if (type == EnvType.TEST) {
            return "http://test.signapp.example/";
        }
        // PUBLIC, and also a null type, fall through to this https base.
        return "https://www.signapp.example/";
    }
}
