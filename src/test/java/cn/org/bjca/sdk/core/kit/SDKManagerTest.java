/*
 * Runs the doctor SDK end to end under Robolectric. Each test gets a new SignetHost, whose server
 * backs the signet hub, and a DoctorServer built on it and reached through the ywq.serverUrl
 * system property. registerDoctor walks the certificate page, the hub's pages and SMS activation,
 * and signWithPin types the PIN into the hub's keyboard popup. Activities are never really
 * launched: started waits for the intent main recorded, the test builds that activity itself, and
 * results are handed back by hand with receiveResult.
 */
package cn.org.bjca.sdk.core.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.org.bjca.sdk.core.activity.CertMainActivity;
import cn.org.bjca.sdk.core.activity.QrOAuthActivity;
import cn.org.bjca.sdk.core.activity.QrSignActivity;
import cn.org.bjca.sdk.core.activity.RememberActivity;
import cn.org.bjca.sdk.core.activity.SignDataActivity;
import cn.org.bjca.sdk.core.activity.js.JSInterface;
import cn.org.bjca.sdk.core.manage.CertPrefs;
import cn.org.bjca.sdk.core.manage.CertStore;
import cn.org.bjca.sdk.core.manage.CertValidity;
import cn.org.bjca.sdk.core.permission.PermissionChecker;
import cn.org.bjca.sdk.core.values.EnvType;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.main.MSSPMainActivity;
import com.zenvoria.elinb.MainActivity;
import standin.server.DoctorServer;

/** The doctor SDK's API against the doctor-service and signing-service stand-ins, through the signet hub. */
@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
    /**
     * Passed as the client id to every SDK call; registerDoctor checks it arrives as the page's
     * clientId header.
     */
    private static final String CLIENT = "CLIENT1";
    /**
     * Set as the PIN at activation and typed on every PIN keyboard afterwards.
     */
    private static final String PIN = "135790";
    private final SDKManager sdk = (SDKManager) BJCASDK.getInstance();
    private SignetHost host;
    private DoctorServer doctor;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // CertPrefs keeps the first Application for the process; each test has a new one.
        Field appContext = CertPrefs.class.getDeclaredField("appContext");
        // set is called with a null target, which works only because the field is static.
        appContext.setAccessible(true);
        appContext.set(null, null);
        host = new SignetHost();
        // Built on host.server, so it has to be created after the host.
        doctor = new DoctorServer(host.server, 0);
        // Read by the SDK as its base URL; the first test shows setServerUrl returning it while it
        // is set and built-in addresses once it is cleared.
        System.setProperty("ywq.serverUrl", doctor.baseUrl());
        // Granted up front so no permission request interrupts the flows under test.
        shadowOf(host.app).grantPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
        // Created only after the property and permissions are in place, so the screen sees this
        // test's server.
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        // Cleared so the URL does not leak into the next test.
        System.clearProperty("ywq.serverUrl");
        // The doctor server is stopped before the host server it was built on.
        doctor.stop();
        host.server.stop();
    }

    @Test
    public void versionServerEnvironmentAndNoCertificate() {
        assertEquals("2.1.1", sdk.getVersion());
        assertEquals(doctor.baseUrl(), sdk.setServerUrl(EnvType.TEST));
        assertFalse(sdk.existsCert(main));
        // Both text that is not JSON and JSON with an unknown templateId give 2002; the QR test
        // shows templateId "c" is accepted.
        assertEquals(2002, sdk.qrDispose(main, CLIENT, "not a QR of the service"));
        assertEquals(2002, sdk.qrDispose(main, CLIENT, "{\"templateId\":\"x\"}"));
        // Without a certificate startUrl starts no activity at all.
        sdk.startUrl(main, CLIENT, SdkInterface.PageNum.SET_STAMP);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The button goes through YWQHelper; with no certificate it only shows this toast.
        click(main.getWindow().getDecorView(), "Sign recipe");
        assertEquals("'医网签'签名错误,证书不存在!", ShadowToast.getTextOfLatestToast());
        // Opening the certificate home needs no certificate and starts CertMainActivity.
        click(main.getWindow().getDecorView(), "Doctor certificate");
        assertEquals(CertMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        System.clearProperty("ywq.serverUrl");
        assertEquals("http://test.signapp.example/", sdk.setServerUrl(EnvType.TEST));
        assertEquals("https://www.signapp.example/", sdk.setServerUrl(EnvType.PUBLIC));
    }

    @Test
    public void certificatePagesRegisterTheDoctorAndTheCertificateStateFollows() throws Exception {
        CertMainActivity page = registerDoctor();
        String openId = CertPrefs.getString("openId");
        assertTrue(sdk.existsCert(main));
        // getCertUser reports the same openId that registration stored in CertPrefs.
        assertTrue(sdk.getCertUser(main).toJson().contains("\"name\":\"王医生\",\"openId\":\"" + openId + "\""));
        // The Application context gives the same answers as the activity.
        assertTrue(sdk.existsCert(host.app));
        assertTrue(sdk.getCertUser(host.app).toJson().contains("\"openId\":\"" + openId + "\""));
        // Pages over http come only from the configured service, not from other hosts.
        WebViewClient client = shadowOf(webView(page)).getWebViewClient();
        // null lets the WebView fetch the configured service's page itself; for another http host
        // the client returns its own response instead.
        assertNull(client.shouldInterceptRequest(webView(page), doctor.baseUrl() + "ywq/index.html"));
        assertNotNull(client.shouldInterceptRequest(webView(page), "http://test.signapp.example/ywq/index.html"));
        // Right after registration there is no PIN exemption and no stamp until the page's bridge
        // sets one.
        assertFalse(sdk.isPinExempt(main));
        assertFalse(sdk.existsStamp(main));
        // setStamp takes the stamp data and a data URL for its image, and existsStamp follows at
        // once.
        bridge(page).setStamp("c3RhbXA=", "data:image/png;base64,c3RhbXA=");
        assertTrue(sdk.existsStamp(main));

        final String[] info = new String[1];
        // getUserInfo answers on a callback, so the test polls until info is filled.
        sdk.getUserInfo(main, CLIENT, result -> info[0] = result);
        SignetHost.await("user info", () -> info[0] != null);
        JsonObject user = JsonParser.parseString(info[0]).getAsJsonObject();
        assertEquals("200", user.get("status").getAsString());
        assertEquals(openId, user.getAsJsonObject("data").get("openId").getAsString());
        assertEquals("13900000000", user.getAsJsonObject("data").get("phoneNum").getAsString());

        // checkCert2 stores startDate and endDate asynchronously; waiting on endDate covers both.
        CertValidity.checkCert2(main, CLIENT);
        SignetHost.await("validity dates", () -> CertPrefs.getString("endDate") != null);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(CertStore.getCertInfo(main).getUserCert())));
        // Dates are kept as four-digit year, two-digit month and two-digit day with the Chinese
        // unit characters.
        SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日");
        assertEquals(day.format(cert.getNotBefore()), CertPrefs.getString("startDate"));
        assertEquals(day.format(cert.getNotAfter()), CertPrefs.getString("endDate"));

        // clearPin is true while there is a PIN to clear; clearCert returns the removed doctor's
        // openId, after which existsCert and a second clearPin are both false.
        assertTrue(sdk.clearPin(main));
        assertEquals(openId, sdk.clearCert(main));
        assertFalse(sdk.existsCert(main));
        assertFalse(sdk.clearPin(main));
    }

    @Test
    public void qrTextsAreDispatchedByTemplateToQrLoginAndQrSign() throws Exception {
        bridge(registerDoctor()).setStamp("c3RhbXA=", "");
        // The login QR carries a uuid, which the server maps to the openId that logged in with it.
        String qr = doctor.loginQr();
        String uuid = JsonParser.parseString(qr).getAsJsonObject().get("uuid").getAsString();
        // 0 means the text was recognised and QrOAuthActivity was started for it.
        assertEquals(0, sdk.qrDispose(main, CLIENT, qr));
        QrOAuthActivity login = Robolectric.buildActivity(QrOAuthActivity.class, started(QrOAuthActivity.class).intent).setup().get();
        signWithPin(login);
        SignetHost.await("login", login::isFinishing);
        JsonObject back = JsonParser.parseString(shadowOf(login).getResultIntent().getStringExtra("oauthBack")).getAsJsonObject();
        assertEquals("0", back.get("status").getAsString());
        assertEquals(CertPrefs.getString("openId"), doctor.loggedIn.get(uuid));

        // A sign template with no recipe ids: the screen finishes at once with status 2002 in
        // signBack.
        assertEquals(0, sdk.qrDispose(main, CLIENT, "{\"templateId\":\"c\"}"));
        QrSignActivity empty = Robolectric.buildActivity(QrSignActivity.class, started(QrSignActivity.class).intent).setup().get();
        assertTrue(empty.isFinishing());
        assertTrue(shadowOf(empty).getResultIntent().getStringExtra("signBack").contains("\"status\":\"2002\""));

        String recipe = doctor.addRecipe("处方: 氯雷他定 10mg");
        assertEquals(0, sdk.qrDispose(main, CLIENT, doctor.signQr(recipe)));
        ShadowActivity.IntentForResult qrSign = started(QrSignActivity.class);
        // QR signing is started for result with request code 2012.
        assertEquals(2012, qrSign.requestCode);
        QrSignActivity sign = Robolectric.buildActivity(QrSignActivity.class, qrSign.intent).setup().get();
        signWithPin(sign);
        // signBack is read only after the RememberActivity result has been delivered to the
        // screen.
        shadowOf(sign).receiveResult(started(RememberActivity.class).intent, Activity.RESULT_OK, null);
        back = JsonParser.parseString(shadowOf(sign).getResultIntent().getStringExtra("signBack")).getAsJsonObject();
        assertEquals("0", back.get("status").getAsString());
        // uniqueIds is a JSON array of the signed recipe ids in the order they were given.
        assertEquals("[\"" + recipe + "\"]", back.get("uniqueIds").toString());
        assertNotNull(doctor.recipes.get(recipe).signature);
    }

    @Test
    public void signBatchThroughThePinKeyboardThenSignRecipeWithTheRememberedPin() throws Exception {
        CertMainActivity page = registerDoctor();
        String first = doctor.addRecipe("处方一: 阿莫西林 0.5g");
        String second = doctor.addRecipe("处方二: 布洛芬 0.3g");
        // While no stamp is set signRecipe returns 1002; once a stamp and a remembered PIN exist,
        // the later call returns 0.
        assertEquals(1002, sdk.signRecipe(main, CLIENT, first));
        bridge(page).setStamp("c3RhbXA=", "");
        // A list of 101 null ids yields an intent whose state extra is 1006 instead of a
        // SignDataActivity intent.
        assertEquals(1006, sdk.gainIntentForSignData(main, CLIENT, Arrays.asList(new String[101])).getIntExtra("state", 0));
        Intent prepared = sdk.gainIntentForSignData(main, CLIENT, Arrays.asList(first, second));
        assertEquals(SignDataActivity.class.getName(), prepared.getComponent().getClassName());

        assertEquals(0, sdk.signBatch(main, CLIENT, Arrays.asList(first, second)));
        SignDataActivity batch = Robolectric.buildActivity(SignDataActivity.class, started(SignDataActivity.class).intent).setup().get();
        signWithPin(batch);
        ShadowActivity.IntentForResult remember = started(RememberActivity.class);
        RememberActivity offer = Robolectric.buildActivity(RememberActivity.class, remember.intent).setup().get();
        // Pressing 记住 sets RememberActivity's result code; relaying it to the batch screen lets
        // that screen finish.
        click(offer.getWindow().getDecorView(), "记住");
        shadowOf(batch).receiveResult(remember.intent, shadowOf(offer).getResultCode(), null);
        assertTrue(batch.isFinishing());
        JsonObject back = JsonParser.parseString(shadowOf(batch).getResultIntent().getStringExtra("signBack")).getAsJsonObject();
        assertEquals("0", back.get("status").getAsString());
        assertEquals("[\"" + first + "\",\"" + second + "\"]", back.get("uniqueIds").toString());
        // The stamp set through the bridge is echoed back in the result.
        assertEquals("c3RhbXA=", back.get("stamp").getAsString());
        assertNotNull(doctor.recipes.get(first).signature);
        assertNotNull(doctor.recipes.get(second).signature);
        // Choosing to remember the PIN is what makes isPinExempt true.
        assertTrue(sdk.isPinExempt(main));

        String third = doctor.addRecipe("处方三: 维生素C");
        // With the PIN remembered, no keyboard is typed: SignDataActivity finishes by itself.
        assertEquals(0, sdk.signRecipe(main, CLIENT, third));
        SignDataActivity single = Robolectric.buildActivity(SignDataActivity.class, started(SignDataActivity.class).intent).setup().get();
        SignetHost.await("PIN-free signing", single::isFinishing);
        assertTrue(shadowOf(single).getResultIntent().getStringExtra("signBack").contains("\"status\":\"0\""));
        assertNotNull(doctor.recipes.get(third).signature);
    }

    /** Opens the certificate home page and registers through its bridge and the signet hub. */
    private CertMainActivity registerDoctor() throws Exception {
        // startDoctor records a CertMainActivity start on main.
        sdk.startDoctor(main, CLIENT);
        CertMainActivity page = Robolectric.buildActivity(CertMainActivity.class, started(CertMainActivity.class).intent).setup().get();
        final WebView web = webView(page);
        // The page loads the service's index with the client id sent as a header.
        assertEquals(doctor.baseUrl() + "ywq/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(CLIENT, shadowOf(web).getLastAdditionalHttpHeaders().get("clientId"));

        // The same name and ID number are entered on the hub's precheck page below.
        host.server.enrol("王医生", "110101197001011234", "13900000000");
        // Registering with the doctor service's appId makes the page start MSSPMainActivity.
        bridge(page).register(doctor.appId);
        ShadowActivity.IntentForResult signet = started(MSSPMainActivity.class);
        final MSSPMainActivity hub = host.start(signet.intent);
        SignetHost.await("registration page", () -> SignetHost.lastUrl(hub).contains("index.html"));
        SignetHost.page(hub, "precheck", "王医生", "110101197001011234", "SF");
        SignetHost.await("device activation", () -> SignetHost.lastUrl(hub).startsWith("javascript:setRegwithAuthCodeResponse("));
        // Read only after the activation response appears, once the hub has stored the account id.
        final String msspID = DeviceStore.getCipherInfo(host.app, "KEY_MSSP_ID");
        SignetHost.page(hub, "sendSmsCode");
        SignetHost.await("SMS code", () -> host.server.smsCode(msspID) != null);
        // Activation needs the PIN and the SMS code the server issued for this msspID.
        SignetHost.page(hub, "activeUser", PIN, host.server.smsCode(msspID));
        SignetHost.await("certificates", hub::isFinishing);
        // The hub's result is handed to the page by hand; the page then loads javascript:callback(
        // with the status.
        shadowOf(page).receiveResult(signet.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        SignetHost.await("page callback", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:callback("));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"status\":\"0\""));
        assertEquals(msspID, CertPrefs.getString("msspId"));
        return page;
    }

    /** Signs in the hub that the screen started: the PIN keyboard, then the hub's result back to the screen. */
    private void signWithPin(Activity screen) throws Exception {
        ShadowActivity.IntentForResult signet = started(MSSPMainActivity.class);
        // Noted before the hub starts so the wait below can tell its new keyboard from any earlier
        // popup.
        final PopupWindow before = shadowOf(host.app).getLatestPopupWindow();
        final MSSPMainActivity hub = host.start(signet.intent);
        SignetHost.await("PIN keyboard", () -> latestPopup() != before && latestPopup().isShowing());
        SignetHost.type(latestPopup(), PIN);
        SignetHost.await("signatures", hub::isFinishing);
        // The hub's result code and intent go back to the screen that started it, which completes
        // the screen's own flow.
        shadowOf(screen).receiveResult(signet.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    private PopupWindow latestPopup() {
        return shadowOf(host.app).getLatestPopupWindow();
    }

    /** Waits until the latest activity started is of this type, and takes it. */
    private ShadowActivity.IntentForResult started(final Class<? extends Activity> type) throws Exception {
        SignetHost.await(type.getSimpleName(), () -> {
            // Only the head of main's queue is checked, so starts must be taken in order; if
            // another type is first, this wait never succeeds.
            ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
            return next != null && type.getName().equals(next.intent.getComponent().getClassName());
        });
        // Taken from the queue only after the peek matched.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static WebView webView(CertMainActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // Relies on the content view's first child being a ViewGroup whose first child is the
        // WebView; another layout breaks this lookup.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static JSInterface bridge(CertMainActivity page) {
        // The bridge object the page registered on the WebView under the name "android".
        return (JSInterface) shadowOf(webView(page)).getJavascriptInterface("android");
    }

    /**
     * Depth-first search for a Button whose text equals label; a true click stops the search, a
     * false one lets it continue.
     */
    private static boolean click(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
