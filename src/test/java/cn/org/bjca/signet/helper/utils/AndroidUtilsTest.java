package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void userInfoOfEveryAreaTypeChecksTheName() {
        for (String area : new String[] { "JG", "JL", "HK" }) {
            assertTrue(area, AndroidUtils.checkUserInfo("张三", area, ""));
            assertFalse(area, AndroidUtils.checkUserInfo("张", area, ""));
        }
    }

    @Test
    public void sslErrorWithoutAnX509CertificateIsNotTrusted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        AndroidUtils.initWebView(webView, activity);
        final boolean[] proceeded = { false };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        SslCertificate cert = new SslCertificate("pages.example", "ca", new Date(), new Date());
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://pages.example/"));
        assertFalse(proceeded[0]);
    }
}
