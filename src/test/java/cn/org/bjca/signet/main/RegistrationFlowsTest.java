package cn.org.bjca.signet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import cn.org.bjca.ocr.core.LiveActivity;
import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import standin.server.SigningServer;

/**
 * Each test gets a fresh host and server, stopped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowsTest {
    private SignetHost host;

    @Before
    public void start() throws Exception {
        host = new SignetHost();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /** A registered user finds the account back on a second device, then logs in there through the confirm dialog. */
    @Test
    @SuppressWarnings("unchecked")
    public void findBackOnASecondDeviceThenLogin() throws Exception {
        String msspID = host.register("王五", "110101199002023456", "135790");
        // Clearing every store and changing the telephony id makes the same app look like another
        // device.
        freshDevice("second-device");
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_FIND_BACK_SIGNET));
        // Waits poll the last URL loaded into the hub's web view.
        SignetHost.await("find-back page", () -> SignetHost.lastUrl(hub).contains("olduser.html"));
        SignetHost.page(hub, "findBack", "王五", "110101199002023456", "SF");
        SignetHost.await("device activation", () -> SignetHost.lastUrl(hub).startsWith("javascript:setRegwithAuthCodeResponse("));
        assertEquals(msspID, host.activate(hub, RequestCode.RESQ_FIND_BACK_SIGNET, "135790"));
        // Two devices means finding the account back added this device and kept the first one.
        assertEquals(2, host.server.users.get(msspID).devices.size());

        SigningServer.Group challenge = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "AUTH", "登录",
                Arrays.asList(Base64.toBase64String("login".getBytes("UTF-8"))));
        // The popup shown before the request is remembered, so the wait needs a new dialog.
        final PopupWindow before = host.latestPopup();
        final MSSPMainActivity login = host.start(SignetHost.request(RequestCode.RESQ_LOGIN)
                .putExtra(MSSPConst.SIGN_JOB_ID, challenge.id));
        SignetHost.await("confirm dialog", () -> host.latestPopup() != before && host.latestPopup().isShowing());
        // Clicks the confirm button of the confirm dialog by its id.
        host.latestPopup().getContentView().findViewById(1073741827).performClick();
        SignetHost.await("login", login::isFinishing);
        assertEquals(RequestCode.RESQ_LOGIN, shadowOf(login).getResultCode());
        assertEquals("0000", shadowOf(login).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        List<SignDataInfos> signed = (List<SignDataInfos>) shadowOf(login).getResultIntent().getSerializableExtra(MSSPConst.SIGNET_SIGNDATAS);
        assertEquals(challenge.jobs.get(0).signature, signed.get(0).getSignature());
        assertTrue(challenge.signed);
        // An AUTH challenge is verified with the login certificate, not the sign certificate.
        host.verify("SHA256withRSA", "RSA_LOGIN_CERT" + msspID, "login", signed.get(0).getSignature());
    }

    /** A wrong SMS code is refused with the service's message and issues no certificate; a new code then activates. */
    @Test
    public void wrongSmsCodeIsRefusedThenANewCodeActivates() throws Exception {
        SigningServer.User user = host.server.enrol("周八", "110101199107071234", "13600000000");
        MSSPMainActivity hub = host.registration("周八", "110101199107071234");
        SignetHost.page(hub, "sendSmsCode");
        // The server must have issued a code before a wrong one is typed.
        SignetHost.await("SMS code", () -> host.server.smsCode(user.msspID) != null);
        SignetHost.page(hub, "activeUser", "135790", "12345");
        SignetHost.await("refusal", () -> host.latestPopup() != null && host.latestPopup().isShowing());
        View refusal = host.latestPopup().getContentView();
        assertEquals("短信验证码错误", ((TextView) refusal.findViewById(536870914)).getText().toString());
        // A refused code leaves no certificate on the server and none stored on the device.
        assertTrue(user.certs.isEmpty());
        assertEquals("", DeviceStore.getCipherInfo(host.app, "RSA_SIGN_CERT" + user.msspID));
        // Closing the refusal ends the request with E0006.
        refusal.findViewById(536870915).performClick();
        assertEquals("E0006", shadowOf(hub).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        // A second registration of the same identity with the right code activates it.
        host.activate(host.registration("周八", "110101199107071234"), RequestCode.RESQ_REG, "135790");
        assertEquals(4, user.certs.size());
    }

    /** Self registration: ID-card photos, the identity the OCR could not read typed on the confirm page, the mobile. */
    @Test
    public void selfRegistrationFromIdCardPhotos() throws Exception {
        MSSPMainActivity hub = selfRegistration();
        SignetHost.await("auth-code registration", () -> SignetHost.lastUrl(hub).startsWith("javascript:setRegwithAuthCodeResponse("));
        SigningServer.User user = host.server.users.get(host.activate(hub, RequestCode.RESQ_SELF_REG, "112233"));
        assertEquals("赵六", user.name);
        assertEquals("13900000000", user.mobile);
        assertEquals(4, user.certs.size());
        assertTrue(host.server.files.containsKey(user.idCardPictures.get("positive")));
        assertEquals("赵六", host.server.idCardInfos.get("110101199505055678").get("name").getAsString());
    }

    /** A self registration whose live check is refused ends as a cancel. */
    @Test
    public void selfRegistrationWithARefusedLiveCheckEnds() throws Exception {
        // With this flag set, the server's policy asks for a live check.
        host.server.mobileLiveCheck = true;
        MSSPMainActivity hub = selfRegistration();
        SignetHost.await("live check", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        // The token is checked before the live check returns.
        tokenOnlyInCipherStore();
        Intent check = shadowOf(hub).getNextStartedActivityForResult().intent;
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, check).setup().get();
        // The LiveActivity result is fed back as built, with no user action; the hub must end with
        // E0006.
        shadowOf(hub).receiveResult(check, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertTrue(hub.isFinishing());
        assertEquals("E0006", shadowOf(hub).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
    }

    /** A device activation whose policy asks for a live check keeps the access token in the cipher store alone. */
    @Test
    public void deviceActivationWithALiveCheckKeepsTheTokenCiphered() throws Exception {
        host.server.mobileLiveCheck = true;
        host.server.enrol("钱九", "110101199303033333", "13500000000");
        SignetHost.backCamera();
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_REG));
        SignetHost.await("registration page", () -> SignetHost.lastUrl(hub).contains("index.html"));
        SignetHost.page(hub, "precheck", "钱九", "110101199303033333", "SF");
        SignetHost.await("live check", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        tokenOnlyInCipherStore();
    }

    /** The account's access token is in the cipher store and nowhere in the plain one. */
    private void tokenOnlyInCipherStore() {
        // The token key is the prefix followed by the msspID stored on the device.
        String token = DeviceStore.getCipherInfo(host.app, "KEY_ACCESS_TOKEN" + DeviceStore.getCipherInfo(host.app, "KEY_MSSP_ID"));
        assertFalse(token.isEmpty());
        // The plain store's whole map is searched in its string form, so the token must appear in
        // no key and no value.
        assertFalse(host.app.getSharedPreferences(DeviceStore.PLAIN_PREFS, Context.MODE_PRIVATE).getAll().toString().contains(token));
    }

    /** The OCR request (1015) with the service down: the error is shown once and closing it ends the request. */
    @Test
    public void ocrInfoUploadWithTheServiceDownEnds() throws Exception {
        final MSSPMainActivity hub = idCardPhotos(RequestCode.RESQ_SELF_REG_GET_OCR);
        // The server is stopped after the photos and before confirming, so the upload fails.
        host.server.stop();
        PopupWindow before = host.latestPopup();
        // The button is found by its label.
        click(hub.getFragmentManager().findFragmentById(android.R.id.content).getView(), "确认,下一步");
        SignetHost.await("error", () -> host.latestPopup() != before);
        host.latestPopup().getContentView().findViewById(536870915).performClick();
        assertEquals("E0006", shadowOf(hub).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
    }

    /** Self registration up to the mobile: the ID-card photos, the identity typed on the confirm page. */
    private MSSPMainActivity selfRegistration() throws Exception {
        final MSSPMainActivity hub = idCardPhotos(RequestCode.RESQ_SELF_REG);
        click(hub.getFragmentManager().findFragmentById(android.R.id.content).getView(), "确认,下一步");
        SignetHost.await("confirm page", () -> SignetHost.lastUrl(hub).contains("confirmID.html"));
        // Idling the main looper lets the fragment removal run before the check that no fragment
        // is left.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(hub.getFragmentManager().findFragmentById(android.R.id.content));
        SignetHost.page(hub, "confirmID", "赵六", "110101199505055678");
        SignetHost.await("mobile page", () -> SignetHost.lastUrl(hub).contains("inputPhoneNum.html"));
        SignetHost.page(hub, "setMobile", "13900000000");
        return hub;
    }

    /** The hub of the request code, given both ID-card photos by the back camera. */
    private MSSPMainActivity idCardPhotos(int requestCode) throws Exception {
        SignetHost.backCamera();
        final MSSPMainActivity hub = host.start(SignetHost.request(requestCode));
        SignetHost.await("ID-card capture", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(hub).getNextStartedActivityForResult().intent;
        CaptureIdCardActivity camera = Robolectric.buildActivity(CaptureIdCardActivity.class, capture).setup().get();
        // Front side white and back side grey, as in CaptureIdCardActivityTest.
        camera.onPictureTaken(CaptureIdCardActivityTest.shot(Color.WHITE), null);
        camera.onPictureTaken(CaptureIdCardActivityTest.shot(Color.GRAY), null);
        shadowOf(hub).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Idling lets the hub handle the capture result and show its confirm fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    /** An app account registered with its auth code, then activated with a PIN. */
    @Test
    public void anonymousAccount() throws Exception {
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_ANONYMOUS_REG)
                .putExtra(MSSPConst.ANONYMOUS_USER_ID, "account-7").putExtra(MSSPConst.ANONYMOUS_USER_AUTH_CODE, "code-7"));
        // Account registration answers through its own page callback, not the auth-code one.
        SignetHost.await("account registration", () -> SignetHost.lastUrl(hub).startsWith("javascript:setregWithUserAccountResponse("));
        String msspID = host.activate(hub, RequestCode.RESQ_ANONYMOUS_REG, "778899");
        assertEquals("account-7", host.server.users.get(msspID).account);
        assertEquals(4, host.server.users.get(msspID).certs.size());
    }

    /** QR registration: the scanner reads an active code from a camera frame, the server knows the code. */
    @Test
    public void qrRegistrationWithAnActiveCode() throws Exception {
        SigningServer.User user = host.server.enrol("孙七", "110101198808088888", "13700000000");
        String activeCode = host.server.activeCode(user.msspID);
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_QR_REG));
        host.scan(hub, activeCode);
        SignetHost.await("auth-code registration", () -> SignetHost.lastUrl(hub).startsWith("javascript:setRegwithAuthCodeResponse("));
        assertEquals(user.msspID, host.activate(hub, RequestCode.RESQ_QR_REG, "102938"));
        assertEquals(4, user.certs.size());

        // Used once: scanned again from the registration page, the code goes to the precheck, which the service refuses.
        final MSSPMainActivity again = host.start(SignetHost.request(RequestCode.RESQ_REG));
        SignetHost.await("registration page", () -> SignetHost.lastUrl(again).contains("index.html"));
        SignetHost.page(again, "scanActiveCode");
        host.scan(again, activeCode);
        SignetHost.await("refusal", () -> host.latestPopup() != null && host.latestPopup().isShowing()
                && "激活码无效或已使用".contentEquals(((TextView) host.latestPopup().getContentView().findViewById(536870914)).getText()));
        click(host.latestPopup().getContentView(), "关闭");
        assertEquals("E0004", shadowOf(again).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
    }

    /** An active code that the service answers with a result other than AUTHCODE_RIGHT is refused with E0004. */
    @Test
    public void activeCodeWithAnotherPrecheckResultIsRefused() throws Exception {
        // A second server that answers every request with errCode 0 and result NEW_USER.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/MSSPServer/", exchange -> {
            byte[] out = "{\"errCode\":\"0\",\"errMsg\":\"\",\"result\":\"NEW_USER\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        other.start();
        try {
            String activeCode = host.server.activeCode(host.server.enrol("吴十", "110101199404044444", "13400000000").msspID);
            final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_QR_REG));
            SignetHost.await("scanner", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
            // The SDK is pointed at the second server only after the scanner has opened, so the
            // precheck after the scan reaches it.
            SignetSDKInstance.getInstance(host.app, "APP1", "http://127.0.0.1:" + other.getAddress().getPort() + "/MSSPServer/m/");
            host.scan(hub, activeCode);
            SignetHost.await("refusal", () -> host.latestPopup() != null && host.latestPopup().isShowing()
                    && "激活码不正确".contentEquals(((TextView) host.latestPopup().getContentView().findViewById(536870914)).getText()));
            click(host.latestPopup().getContentView(), "关闭");
            assertEquals("E0004", shadowOf(hub).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        } finally {
            other.stop(0);
        }
    }

    /** The network check uploads the crash log before the request; fingerprint signing off; a down server gives E0006. */
    @Test
    public void networkCheckAndFingerprint() throws Exception {
        File crashLog = new File(host.app.getFilesDir(), "msspcrash.log");
        // The crash log is written before the request. It must be uploaded first and then deleted.
        Files.write(crashLog.toPath(), "trace".getBytes("UTF-8"));
        DeviceStore.setCipherInfo(host.app, "KEY_MSSP_ID", "M1");
        // The fingerprint flag is stored under the prefix followed by msspID: "1" means on, "0"
        // means off.
        DeviceStore.setCipherInfo(host.app, "bcheck_finger" + "M1", "1");
        final MSSPMainActivity off = host.start(SignetHost.request(RequestCode.RESQ_DISABLE_FINGER));
        SignetHost.await("fingerprint off", off::isFinishing);
        assertEquals("0000", shadowOf(off).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        assertEquals("0", DeviceStore.getCipherInfo(host.app, "bcheck_finger" + "M1"));
        assertEquals(Arrays.asList("trace"), host.server.crashLogs);
        assertFalse(crashLog.exists());

        // With the server down, the network check shows a dialog, and closing it ends the request
        // with E0006.
        host.server.stop();
        final MSSPMainActivity down = host.start(SignetHost.request(RequestCode.RESQ_DISABLE_FINGER));
        SignetHost.await("network dialog", () -> host.latestPopup() != null && host.latestPopup().isShowing());
        click(host.latestPopup().getContentView(), "关闭");
        assertEquals("E0006", shadowOf(down).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
    }

    /** Clicks the view in the tree that shows text. */
    private static boolean click(View view, String text) {
        // Depth-first: the first TextView showing the text is clicked. A match whose click runs no
        // listener returns false, so the search goes on to later views.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Another device: the app's stores are empty and the telephony id differs. */
    private void freshDevice(String deviceId) {
        // commit rather than apply, so the stores are empty before the SDK is set up again below.
        for (String store : new String[] {DeviceStore.CIPHER_PREFS, DeviceStore.PLAIN_PREFS, DeviceStore.SECRET_PREFS}) {
            host.app.getSharedPreferences(store, Context.MODE_PRIVATE).edit().clear().commit();
        }
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        // The SDK is set up again with the server URL after the stores were cleared.
        SignetSDKInstance.getInstance(host.app, "APP1", host.server.serviceUrl());
    }
}
