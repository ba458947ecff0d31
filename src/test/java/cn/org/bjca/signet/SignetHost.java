package cn.org.bjca.signet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import cn.org.bjca.signet.main.MSSPMainActivity;
import cn.org.bjca.signet.main.QRScanActivity;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import standin.server.SigningServer;

/** Test host: the stand-in signing service in-process, the SDK pointed at it, and the hub driven as its pages would. */
public class SignetHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SigningServer server;

    public SignetHost() throws Exception {
        server = new SigningServer(0);
        // The SDK instance is given the server's URL before any activity starts, so every request
        // the hub makes goes to this server.
        SignetSDKInstance.getInstance(app, "APP1", server.serviceUrl());
    }

    public MSSPMainActivity start(Intent extras) {
        Intent intent = new Intent(app, MSSPMainActivity.class).putExtras(extras);
        ActivityController<MSSPMainActivity> controller = Robolectric.buildActivity(MSSPMainActivity.class, intent);
        // setup() takes the hub through create, start and resume, so its page is loaded before the
        // caller continues.
        return controller.setup().get();
    }

    public static Intent request(int code) {
        return new Intent().putExtra(MSSPConst.SIGNET_REQUEST_CODE, code);
    }

    /** Calls a method of the page bridge, as the page's script does. */
    public static void page(MSSPMainActivity hub, String method, String... args) throws Exception {
        Object bridge = shadowOf(webViewOf(hub)).getJavascriptInterface(MSSPMainActivity.JS_BRIDGE);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Only a public method whose parameters are all strings, as many as args, is found;
        // anything else throws NoSuchMethodException.
        Method m = bridge.getClass().getMethod(method, types);
        // A public method of a non-public class still cannot be invoked from here without this.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    public static WebView webViewOf(MSSPMainActivity hub) {
        android.view.ViewGroup content = hub.findViewById(android.R.id.content);
        // This assumes the WebView is the first child of the first child of the content view;
        // another layout makes the cast fail.
        return (WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    public static String lastUrl(MSSPMainActivity hub) {
        return String.valueOf(shadowOf(webViewOf(hub)).getLastLoadedUrl());
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void await(String what, java.util.function.BooleanSupplier done) throws Exception {
        // The deadline is 60 seconds of wall time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The main looper advances 20 ms of scheduler time, and the real sleep lets background
            // threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Registers an enrolled person through the registration page and the PIN page; returns the msspID. */
    public String register(String name, String idCard, String pin) throws Exception {
        server.enrol(name, idCard, "13800000000");
        // activate expects the hub to finish with RESQ_REG as its result code.
        return activate(registration(name, idCard), RequestCode.RESQ_REG, pin);
    }

    /** The registration page and its precheck of an enrolled person, up to the activation page. */
    public MSSPMainActivity registration(String name, String idCard) throws Exception {
        final MSSPMainActivity hub = start(request(RequestCode.RESQ_REG));
        await("registration page", () -> lastUrl(hub).contains("index.html"));
        page(hub, "precheck", name, idCard, "SF");
        // The activation page is reached when the hub loads a javascript: URL that calls
        // setRegwithAuthCodeResponse.
        await("device activation", () -> lastUrl(hub).startsWith("javascript:setRegwithAuthCodeResponse("));
        return hub;
    }

    /** On the activation page: the SMS code, then the PIN; the hub hands back the account with its certificates. */
    public String activate(MSSPMainActivity hub, int requestCode, String pin) throws Exception {
        // The precheck must already have stored the msspID.
        final String msspID = DeviceStore.getCipherInfo(app, "KEY_MSSP_ID");
        // The earlier code is kept so that the wait below ends only on a newly sent code, not on
        // one left over from before.
        String before = server.smsCode(msspID);
        page(hub, "sendSmsCode");
        await("SMS code", () -> server.smsCode(msspID) != null && !server.smsCode(msspID).equals(before));
        page(hub, "activeUser", pin, server.smsCode(msspID));
        await("certificates", hub::isFinishing);
        assertEquals(requestCode, shadowOf(hub).getResultCode());
        assertEquals("0000", shadowOf(hub).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        return msspID;
    }

    /** Types a PIN on the PIN keyboard popup. */
    public static void type(PopupWindow pinPad, String pin) {
        View pad = pinPad.getContentView();
        for (char digit : pin.toCharArray()) {
            // Each digit is matched against the labels of the buttons with these ten ids; a digit
            // with no matching label is skipped without a click.
            for (int id = 536875008; id <= 536875017; id++) {
                Button key = pad.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                    break;
                }
            }
        }
    }

    /**
     * The back camera shows a QR code of text to the scanner that the hub has started; a message the
     * scanner shows is closed; the scanner's result goes back to the hub.
     */
    public void scan(final MSSPMainActivity hub, String text) throws Exception {
        // The camera info is added before the scanner opens the camera.
        backCamera();
        await("scanner", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(hub).getNextStartedActivityForResult().intent;
        final QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, scan).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        scanner.surfaceCreated(((SurfaceView) screen.getChildAt(0)).getHolder());
        Point size = CameraManager.get().getPreviewSize();
        // The code is drawn as a square whose side is the preview height, so it fits in the frame;
        // a 640x480 preview gets a 480x480 code.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.y, size.y);
        // The frame has one luma byte per pixel plus half as many chroma bytes; 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        // The background is white, 255.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < size.y; y++) {
            for (int x = 0; x < size.y; x++) {
                // Only the luma plane is drawn, with a row stride of size.x; dark modules become 0
                // and light ones 255.
                frame[y * size.x + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The popup is taken before the frame is sent, so that a message shown in response can be
        // told apart from an older one.
        final PopupWindow before = latestPopup();
        // The camera is read from the CameraManager's private field, and the frame goes through
        // its preview callback as a real preview would.
        shadowOf((Camera) ReflectionHelpers.getField(CameraManager.get(), "camera")).invokePreviewCallback(frame);
        await("decoded code", () -> scanner.isFinishing() || latestPopup() != before);
        if (!scanner.isFinishing()) {
            // The scanner did not finish, so it showed a message; the message is closed before the
            // result is handed back.
            latestPopup().getContentView().findViewById(536870915).performClick();
        }
        // The scanner was built on its own, so its result is handed to the hub by hand, with the
        // intent the hub started it with.
        shadowOf(hub).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The device's back camera, which the scanner and the ID-card capture open. */
    public static void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Checks a Base64 signature of text with the certificate the device keeps under certKey. */
    public void verify(String alg, String certKey, String text, String signature) throws Exception {
        // The certificate is kept Base64-encoded in the cipher store.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(DeviceStore.getCipherInfo(app, certKey))));
        // The BouncyCastle provider is passed explicitly, so algorithm names it supports, such as
        // SM3withSM2, resolve.
        Signature verifier = Signature.getInstance(alg, new BouncyCastleProvider());
        verifier.initVerify(cert.getPublicKey());
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        assertTrue(alg + " signature verifies", verifier.verify(Base64.decode(signature)));
    }

    public PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }
}
