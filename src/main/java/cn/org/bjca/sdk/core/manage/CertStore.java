package cn.org.bjca.sdk.core.manage;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.sdk.core.inner.model.CertInfo;
import cn.org.bjca.sdk.core.inner.values.PinStore;

import java.util.HashMap;

/**
 * 证书信息入口
 */
public class CertStore {

    public static CertInfo getCertInfo(Context context) {
        // CertPrefs is set up first, since CertInfo reads it. CertInfo keeps only the application
        // context, so an activity passed here is not held.
        CertPrefs.init(context);
        return new CertInfo(context.getApplicationContext());
    }

    /**
     * Makes a new CertInfo on every call, so the cached certificate is not shared between callers.
     */
    public static CertInfo getInstance(Context context) {
        return getCertInfo(context);
    }

    /**
     * The client id is kept in PinStore, the one store the pages and the sign screens read.
     */
    public static void setClientId(String clientId) {
        PinStore.getInstance().setClientId(clientId);
    }

    /**
     * Headers of the first load of a certificate page: the client id the page is opened for.
     */
    public static HashMap<String, String> getHeaders() {
        String clientId = PinStore.getInstance().getClientId();
        if (TextUtils.isEmpty(clientId)) {
            // With no clientId this returns null, not an empty map.
            return null;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("clientId", clientId);
        return headers;
    }
}
