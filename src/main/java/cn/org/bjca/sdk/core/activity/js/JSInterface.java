package cn.org.bjca.sdk.core.activity.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.org.bjca.sdk.core.activity.view.CertView;
import cn.org.bjca.sdk.core.presenter.CertPresenter;

/**
 * The bridge "android" of the certificate pages. Results come back to the page's callback(json).
 */
public class JSInterface {
    private final Activity activity;
    /**
     * Holds every page action; its results reach the page through the attached CertView.
     */
    private final CertPresenter<CertView> presenter;

    public JSInterface(Activity activity, CertPresenter<CertView> presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    /** 申请证书: signet registration for the signet app id the page names. */
    @JavascriptInterface
    public void register(final String appId) {
        // WebView calls bridge methods on a background thread. The presenter starts activities and
        // answers the page, so each call is moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.register(appId);
            }
        });
    }

    /** 找回证书 / 更新证书: signet find-back of the account. */
    @JavascriptInterface
    public void findBack(final String appId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.findBack(appId);
            }
        });
    }

    /** 设置印章: the stamp (Base64 image) and the address of its picture. */
    @JavascriptInterface
    public void setStamp(final String stamp, final String stampPic) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.setStamp(stamp, stampPic);
            }
        });
    }
}
