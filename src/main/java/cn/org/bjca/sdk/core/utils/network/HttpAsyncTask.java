/*
 * Sends one UTF-8 POST on a background thread, with either URL-encoded form fields or a JSON
 * string, and reports to a listener on the main thread. doInBackground writes the body and reads
 * the whole answer, from the error stream for status 400 and above. It wraps status and text in an
 * HttpResultEntity, and an I/O failure becomes status 0 with null content. onPostExecute calls
 * onSuccess only for status 200 and onFailure for anything else, including other 2xx codes.
 */
package cn.org.bjca.sdk.core.utils.network;

import android.os.AsyncTask;

import cn.org.bjca.sdk.core.utils.Logs;
import cn.org.bjca.sdk.core.utils.network.entity.HttpResultEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * comment: 异步POST (UTF-8), a form or a JSON body; the listener is called on the main thread.
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, HttpResultEntity> {
    private final String url;
    private final String body;
    private final String contentType;
    private final HttpResultListener listener;

    /**
     * A form POST; method 0 is POST, the only method the SDK uses.
     */
    public HttpAsyncTask(int method, String url, Map<String, String> params, HttpResultListener listener) {
        // The method argument is never read; every task posts.
        this(url, form(params), "application/x-www-form-urlencoded;charset=UTF-8", listener);
    }

    /** A JSON POST. */
    public HttpAsyncTask(String url, String json, HttpResultListener listener) {
        this(url, json, "application/json;charset=UTF-8", listener);
    }

    private HttpAsyncTask(String url, String body, String contentType, HttpResultListener listener) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.listener = listener;
    }

    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field, so {a=null} gives "a="; pairs follow the
                // map's iteration order.
                String value = e.getValue() == null ? "" : e.getValue();
                // The ampersand goes before every pair but the first, so {a=1, b=x y} gives
                // a=1&b=x+y.
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported, so the encoding exception cannot occur; wrapping it lets
            // form be called inside the constructor call.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    protected HttpResultEntity doInBackground(Void... voids) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so those bodies come
            // from the error stream, which can be null, hence the null check in the loop.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            conn.disconnect();
            return new HttpResultEntity(status, answer.toString("UTF-8"));
        } catch (IOException e) {
            Logs.e("HttpAsyncTask " + url, e);
            // Status 0 marks that no answer arrived; onPostExecute then routes it to onFailure
            // with null content.
            return new HttpResultEntity(0, null);
        }
    }

    @Override
    protected void onPostExecute(HttpResultEntity result) {
        if (result.getStatus() == HttpURLConnection.HTTP_OK) {
            listener.onSuccess(result);
        } else {
            listener.onFailure(result);
        }
    }
}
