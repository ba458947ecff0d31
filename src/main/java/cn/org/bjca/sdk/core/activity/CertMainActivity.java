/*
 * Shows the SDK's web pages in a WebView that is built in code and locked to portrait. It loads
 * the page chosen by the indexpage extra, adding CertStore headers when there are any. Each
 * resource request is checked by prefix against an allow-list, and a request that matches nothing
 * gets an empty response. Page script calls the presenter through a JSInterface exposed as
 * "android". Results go back to the page through callBackJsCarryParams, which calls the page's
 * callback function with JSON. A load error hides the WebView and shows an inflated error layout
 * with retry and back buttons.
 */
package cn.org.bjca.sdk.core.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.sdk.core.activity.js.JSInterface;
import cn.org.bjca.sdk.core.activity.view.CertView;
import cn.org.bjca.sdk.core.inner.beans.JsResultBean;
import cn.org.bjca.sdk.core.kit.SdkInterface.PageNum;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.presenter.CertPresenter;
import cn.org.bjca.sdk.core.utils.DialogUtils;
import cn.org.bjca.sdk.core.utils.ResUtil;
import cn.org.bjca.sdk.core.values.DoctorUrl;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.wsecx.outter.WSecurityEnginePackage;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

/**
 * 程序入口界面
 */
@SuppressLint("SetJavaScriptEnabled")
public class CertMainActivity extends BaseActivity
        implements CertView {

    private WebView mWebView;
    /**
     * Prefixes a requested URL must start with to be loaded; filled in onCreate before the first
     * loadUrl, because shouldInterceptRequest reads it.
     */
    private List<String> mBaseUrls;
    private TextView tvErrorTip, tvErrorBack;
    private Button btnErrorRetry;
    /**
     * Most recently inflated error layout; onPageStarted hides it when a new load begins.
     */
    private View errorview;
    private FrameLayout mFrameLayout;
    /**
     * Page index passed to DoctorUrl.getIndexPage; initView reads it from the indexpage extra,
     * with PageNum.INDEX as the default.
     */
    private int mIndex = 0;

    private CertPresenter<CertView> presenter;
    private HostnameVerifier hostnameVerifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Portrait is requested only when the current request is something else.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(getContentView());

        // The presenter is created before setWebView because the JSInterface added there is given
        // this presenter.
        presenter = new CertPresenter<>(this);
        presenter.attachView(this);

        initView();
        setWebView();

        // initView has already read mIndex from the intent, so this gives the requested page
        // rather than the default.
        String indexPage = DoctorUrl.getInstance(this).getIndexPage(mIndex);

        mBaseUrls = new ArrayList<>();

        mBaseUrls.add("https://192.168.126.171/");
        mBaseUrls.add("https://192.168.126.167/");
        mBaseUrls.add("https://dv.signapp.example/");
        mBaseUrls.add("https://test.signapp.example/");
        mBaseUrls.add("https://www.signapp.example/");
        // Lets inline data:image URLs through the filter.
        mBaseUrls.add("data:image/");
        // The configured DoctorUrl base URL is allowed too, so pages under it pass checkUrlInList.
        mBaseUrls.add(DoctorUrl.getInstance(this).getBaseUrl());
        // The headers go only with this first request; when CertStore returns null the page loads
        // without them.
        HashMap<String, String> headers = CertStore.getHeaders();
        if (headers != null) {
            mWebView.loadUrl(indexPage, headers);
        } else {
            mWebView.loadUrl(indexPage);
        }
    }

    private FrameLayout getContentView() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setBackgroundColor(0xF5F5F5);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mFrameLayout.setLayoutParams(lp);

        mWebView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mFrameLayout.addView(mWebView, params);

        return mFrameLayout;
    }

    private void initView() {
        WSecurityEnginePackage.init(this);
        Intent intent = getIntent();
        mIndex = intent.getIntExtra("indexpage", PageNum.INDEX);
    }

    /**
     * 重新加载页面
     */
    public void reloadPage() {
        if (null != mWebView) {
            mWebView.reload();
        }
    }

    @SuppressLint("JavascriptInterface")
    public void setWebView() {
        if (null != mWebView) {
            WebSettings webSettings = mWebView.getSettings();
            // JavaScript is needed for the page to reach the "android" interface added below.
            webSettings.setJavaScriptEnabled(true);

            // With caching off, each load fetches from the network. File access is disabled, both
            // for reading files and for scripts in file URLs.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDefaultTextEncodingName("UTF-8");
            webSettings.setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            webSettings.setAppCacheEnabled(false);
            webSettings.setSavePassword(false);
            webSettings.setSupportZoom(false);

            // Page script reaches JSInterface as window.android; it holds the presenter created in
            // onCreate.
            mWebView.addJavascriptInterface(new JSInterface(this, presenter), "android");
            mWebView.setFocusableInTouchMode(true);

            mWebView.setWebChromeClient(new WebChromeClient());

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load each navigation itself; the allow-list
                    // is applied in shouldInterceptRequest instead.
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // A URL that matches no allow-list prefix gets a response with no data, so
                    // that resource loads empty; matching URLs go through default loading.
                    if (!checkUrlInList(url)) {
                        return new WebResourceResponse(null, null, null);
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Clears the old page and shows the WebView again, hiding the latest error
                    // layout, before the loading dialog appears.
                    mWebView.clearView();

                    mWebView.setVisibility(View.VISIBLE);
                    if (null != errorview) {
                        errorview.setVisibility(View.GONE);
                    }
                    super.onPageStarted(view, url, favicon);
                    DialogUtils.showLoading(CertMainActivity.this, "加载中...");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Closes the dialog opened in onPageStarted.
                    DialogUtils.closeLoading();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Each reported error hides the WebView and inflates a new error layout over
                    // it.
                    mWebView.setVisibility(View.GONE);
                    addNetErrorLayout();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error cancels the load rather than proceeding.
                    handler.cancel();

                }

                private boolean chkMySSLCNCert(SslCertificate iSslCertificate) {
                    byte[] encodedCert = SslCertificate.saveState(iSslCertificate).getByteArray("x509-certificate");
                    if (encodedCert != null) {
                        try {
                            X509Certificate iX509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                                    .generateCertificate(new ByteArrayInputStream(encodedCert));

                            byte[] pinnedSha256 = new byte[]{(byte) 35, (byte) 76, (byte) 110, (byte) 135, (byte) 188, (byte) 152, (byte) 244, (byte) 84, (byte) 39, (byte) 119, (byte) 201, (byte) 101, (byte) 95, (byte) 248, (byte) 166, (byte) 9, (byte) 36, (byte) 148, (byte) 5, (byte) 199, (byte) 76, (byte) 158, (byte) 237, (byte) 183, (byte) 91, (byte) 219, (byte) 18, (byte) 64, (byte) 32, (byte)
                                    215, (byte) 0, (byte) 109};
                            MessageDigest digester = MessageDigest.getInstance("SHA-256");
                            byte[] res = digester.digest(iX509Certificate.getEncoded());
                            if (Arrays.equals(res, pinnedSha256)) {
                                return true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }

            });

            // Removes bridge objects that older platform WebViews inject under these names,
            // leaving page script the "android" interface added above.
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    private boolean checkUrlInList(String url) {
        boolean inList = false;
        // Linear prefix scan that stops at the first match. A URL that begins with the DoctorUrl
        // base URL returns true; one that begins with no entry returns false and is blocked.
        for (int i = 0; i < mBaseUrls.size(); i++) {
            if (url.startsWith(mBaseUrls.get(i))) {
                inList = true;
                break;
            }
        }
        return inList;
    }

    private void addNetErrorLayout() {
        // The error layout is added to the WebView's parent FrameLayout, so it fills the space of
        // the hidden WebView.
        FrameLayout layoutParent = (FrameLayout) mWebView.getParent();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout and its view ids are looked up by name through ResUtil at runtime.
        errorview = layoutInflater.inflate(ResUtil.getLayoutId(this, "mo_ywqmodule_webview_error"), null);

        errorview.setBackgroundColor(0xF5F5F5);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        btnErrorRetry = errorview.findViewById(ResUtil.getId(this, "mo_ywqmodule_btn_reload"));
        tvErrorBack = errorview.findViewById(ResUtil.getId(this, "mo_ywqmodule_tv_error_back"));
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the current page; onPageStarted then hides this error layout.
                reloadPage();
            }
        });

        tvErrorBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the activity.
                finish();
            }
        });

        layoutParent.addView(errorview, params);
    }

    @Override
    public void callBackJsCarryParams(JsResultBean resultBean) {
        // Gson turns the bean into JSON, which becomes the argument of the page's callback
        // function, run by loading a javascript: URL.
        String jsResult = new Gson().toJson(resultBean);
        final String params = "javascript:callback(" + jsResult + ")";
        // Posted to the UI thread because the WebView must be driven from it. The null check skips
        // calls that arrive after onDestroy has cleared mWebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mWebView) {
                    mWebView.loadUrl(params);
                }
            }
        });
    }

    @Override
    public void registerCallBack(ResultEntity e) {
        // Only status "0000" reaches the presenter; any other status, or a null entity, is
        // ignored.
        if (e != null && e.getStatus().equals("0000")) {
            if (presenter != null) {
                presenter.handleResult(e);
            }
        }
    }

    @Override
    public void findBackUserCallBack(ResultEntity e) {
        // Same rule as registerCallBack: only status "0000" goes to the presenter.
        if (e != null && e.getStatus().equals("0000")) {
            if (presenter != null) {
                presenter.handleResult(e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null == mWebView) {
                return super.onKeyDown(keyCode, event);
            }
            // With no URL yet, or on the index page, or under the index prefixes, Back falls to
            // the default handling. Anywhere else Back goes back one step in the WebView history
            // and consumes the key.
            String indexPrefixes = DoctorUrl.getInstance(this).getIndexPrefixes();
            String indexPage = DoctorUrl.getInstance(this).getIndexPage(mIndex);
            String url = mWebView.getUrl();
            if (url == null || url.startsWith(indexPrefixes) || url.startsWith(indexPage)) {
                return super.onKeyDown(keyCode, event);
            }
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.closeLoading();

        // The WebView is removed from its parent before it is destroyed. The field is then nulled
        // so later UI-thread callbacks skip it.
        mFrameLayout.removeView(mWebView);
        mWebView.destroy();
        mWebView = null;

        // Detaches the view attached to the presenter in onCreate.
        presenter.detachView();
    }

}
