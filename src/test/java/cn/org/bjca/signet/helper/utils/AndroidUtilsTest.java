/*
 * Checks two AndroidUtils helpers under Robolectric: the name check in checkUserInfo for three
 * area codes, and the SSL error handling that initWebView installs on a WebView. The SSL test
 * calls the installed WebViewClient directly with a hand-made SslErrorHandler that records whether
 * proceed or cancel was called.
 */
package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void userInfoOfEveryAreaTypeChecksTheName() {
        // For each area code, a two-character name passes and a one-character name fails, with the
        // same empty third argument.
        for (String area : new String[] { "JG", "JL", "HK" }) {
            assertTrue(area, AndroidUtils.checkUserInfo("张三", area, ""));
            assertFalse(area, AndroidUtils.checkUserInfo("张", area, ""));
        }
    }

    @Test
    public void sslErrorIsCancelledUnlessItsCertificateIsPinned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        AndroidUtils.initWebView(webView, activity);
        // A one-element array lets the anonymous handler write the answer; "none" remains if
        // neither method is called.
        final String[] answer = { "none" };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // A freshly made certificate unrelated to the pinned one, so the client must cancel.
        SslCertificate cert = new SslCertificate("pages.example", "ca", new Date(), new Date());
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://pages.example/"));
        assertEquals("cancel", answer[0]);

        // The first entry of getTrustCert is Base64 DER; wrapping the decoded certificate in an
        // SslCertificate gives an error of the same untrusted type that must now proceed.
        X509Certificate pinned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(StringUtils.base64Decode(AndroidUtils.getTrustCert(activity)[0])));
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(pinned), "https://pages.example/"));
        assertEquals("proceed", answer[0]);
    }
}
