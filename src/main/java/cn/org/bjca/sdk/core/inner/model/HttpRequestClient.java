/*
 * One shared client. Every request serializes a bean with Gson and posts the JSON through an
 * HttpAsyncTask, and the answer goes to the listener.
 */
package cn.org.bjca.sdk.core.inner.model;

import cn.org.bjca.sdk.core.inner.beans.OAuthRequestBean;
import cn.org.bjca.sdk.core.utils.network.HttpAsyncTask;
import cn.org.bjca.sdk.core.utils.network.HttpResultListener;

import com.google.gson.Gson;

/**
 * JSON requests to the doctor service.
 */
public class HttpRequestClient {
    private static final HttpRequestClient INSTANCE = new HttpRequestClient();

    public static HttpRequestClient getInstance() {
        return INSTANCE;
    }

    /**
     * A typed alias of postJson for the QR-login body.
     */
    public void sendOAuthSign(String url, OAuthRequestBean bean, HttpResultListener listener) {
        postJson(url, bean, listener);
    }

    public void postJson(String url, Object bean, HttpResultListener listener) {
        new HttpAsyncTask(url, new Gson().toJson(bean), listener).execute();
    }
}
