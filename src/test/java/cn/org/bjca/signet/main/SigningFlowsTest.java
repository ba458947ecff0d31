/*
 * Drives MSSPMainActivity through each signing request code end to end under Robolectric: groups
 * with a PIN from the app, documents, seal images from a page or the camera, added and single
 * jobs, wrong PINs up to the lock, QR codes, and fingerprint signing on and off. Every test
 * registers a new user with PIN "135790" on the SigningServer of a fresh SignetHost and stops that
 * server afterwards. A flow starts from a SignetHost.request intent and moves on by waiting for
 * the next popup with newPopup, then typing a PIN or clicking a view id; result and finished read
 * the outcome through APPUtils.onSuccess. Server groups, jobs and users are then inspected to see
 * what was signed.
 */
package cn.org.bjca.signet.main;

import static cn.org.bjca.signet.SignetHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import cn.org.bjca.signet.keyboard.KeyBoardSignDataTask;
import cn.org.bjca.signet.helper.protocol.UserSignInitRequest;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.HTTPUtils;
import cn.org.bjca.signet.sdk.APPUtils;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.task.SignDataWithPinForM2Task;
import standin.keystore.StandInKeyStore;
import standin.server.SigningServer;

@RunWith(RobolectricTestRunner.class)
public class SigningFlowsTest {
    private static final String PIN = "135790";
    private SignetHost host;
    private String msspID;

    @Before
    public void register() throws Exception {
        host = new SignetHost();
        msspID = host.register("王五", "110101198502021234", PIN);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void pinFromTheAppSignsTheGroupAndReachesTheCaller() throws Exception {
        // One-job SHA256withRSA SIGN group whose memo and data both come from "rx".
        SigningServer.Group group = group("rx");
        // The PIN travels in the intent, so the test types nothing before waiting for the result.
        MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP_WITHPIN)
                .putExtra(MSSPConst.SIGN_GROUP_ID, group.id).putExtra(MSSPConst.SIGN_PINCODE, PIN));
        ResultEntity result = finished(hub, RequestCode.RESQ_SIGN_GROUP_WITHPIN);
        // The result names the group as its signId and carries the signature the server recorded
        // for the job.
        assertEquals(group.id, result.getSignId());
        assertEquals(group.jobs.get(0).signature, result.getSignDatas().get(0).getSignature());
    }

    /** 1045: clear data is hashed whatever the sign type; a group the service refuses is reported, and no crash. */
    @Test
    public void pinFromTheAppHashesClearDataAndReportsARefusedGroup() throws Exception {
        SigningServer.Group group = group("rx");
        String token = DeviceStore.getCipherInfo(host.app, "KEY_ACCESS_TOKEN" + msspID);
        UserSignInitRequest request = new UserSignInitRequest();
        request.setAccessToken(token);
        request.setSignDataGroupId(group.id);
        // The init response is fetched from "m2/signinit" directly so the task can be built by
        // hand.
        UserSignInitResponse init = HTTPUtils.postRequest("m2/signinit", request, UserSignInitResponse.class);
        // This hub is started only to receive the task's result; that result carries the code
        // handed to the task, not RESQ_REG.
        MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_REG));
        new SignDataWithPinForM2Task(hub, PIN, msspID, token, init, group.id, init.getAlgoPolicy(), init.getSignType(),
                RequestCode.RESQ_SIGN_GROUP_WITHPIN).execute();
        ResultEntity result = finished(hub, RequestCode.RESQ_SIGN_GROUP_WITHPIN);
        assertEquals(group.jobs.get(0).signature, result.getSignDatas().get(0).getSignature());

        // Remembered so that newPopup waits for a popup newer than this one.
        PopupWindow before = host.latestPopup();
        MSSPMainActivity refused = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP_WITHPIN)
                .putExtra(MSSPConst.SIGN_GROUP_ID, "no-such-group").putExtra(MSSPConst.SIGN_PINCODE, PIN));
        // An unknown group id brings up a message; clicking its button at 536870915 ends the flow
        // with status "E0001".
        newPopup(before).getContentView().findViewById(536870915).performClick();
        assertEquals("E0001", result(refused, RequestCode.RESQ_SIGN_GROUP_WITHPIN).getStatus());
    }

    @Test
    public void documentsAreSignedAndAnsweredAsDocumentSigning() throws Exception {
        // Both codes must answer as RESQ_SIGN_DOCU, as finished checks below; the image extra goes
        // with both.
        for (int code : new int[] {RequestCode.RESQ_SIGN_DOCU, RequestCode.RESQ_SIGN_DOCU_IMAGE}) {
            // Adding the code to the text keeps each round's document data distinct.
            SigningServer.Job docu = group("%PDF-1.4 " + code).jobs.get(0);
            PopupWindow before = host.latestPopup();
            MSSPMainActivity hub = host.start(SignetHost.request(code).putExtra(MSSPConst.DOCU_ID, docu.id)
                    .putExtra(MSSPConst.DOCU_IMAGE, b64("seal")));
            // The first new popup is the PIN keyboard.
            type(newPopup(before), PIN);
            ResultEntity result = finished(hub, RequestCode.RESQ_SIGN_DOCU);
            assertEquals(docu.id, result.getSignId());
            // Document signing returns a single signature string through getSignData rather than a
            // list.
            assertEquals(docu.signature, result.getSignData());
        }
    }

    @Test
    public void signImageFromThePageAndFromTheCamera() throws Exception {
        final MSSPMainActivity page = host.start(SignetHost.request(RequestCode.RESQ_SET_SIGN_IMG));
        // The hub loads a page, and the test calls into it only once its URL contains
        // "signSetting.html".
        SignetHost.await("sign setting page", () -> SignetHost.lastUrl(page).contains("signSetting.html"));
        // The server keeps only the Base64 that follows the "data:image/png;base64," prefix.
        SignetHost.page(page, "setSignImage", "data:image/png;base64," + b64("hand"));
        finished(page, RequestCode.RESQ_SET_SIGN_IMG);
        assertEquals(b64("hand"), host.server.users.get(msspID).sealImage);

        MSSPMainActivity cam = host.start(SignetHost.request(RequestCode.RESQ_CAP_SIGN_IMG));
        // The hub must start CaptureSignActivity for a result; captureScreen returns that intent.
        Intent capture = captureScreen(cam);
        // The image is stored before result 312 is delivered, and the server then holds exactly
        // this photo.
        DeviceStore.setCipherInfo(host.app, "KEY_SIGN_IMAGE" + msspID, "data:image/png;base64," + b64("photo"));
        shadowOf(cam).receiveResult(capture, 312, null);
        finished(cam, RequestCode.RESQ_CAP_SIGN_IMG);
        assertEquals(b64("photo"), host.server.users.get(msspID).sealImage);

        MSSPMainActivity cancelled = host.start(SignetHost.request(RequestCode.RESQ_CAP_SIGN_IMG));
        capture = captureScreen(cancelled);
        // The shadow camera offers only continuous-video focus before the screen opens, so
        // surfaceChanged must not switch to continuous-picture.
        Camera.Parameters params = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters();
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        CaptureSignActivity screen = Robolectric.buildActivity(CaptureSignActivity.class, capture).setup().get();
        // View 1610612737 is the SurfaceView; a 640 by 480 surface change triggers the camera
        // setup.
        screen.surfaceChanged(((SurfaceView) screen.findViewById(1610612737)).getHolder(), 0, 640, 480);
        assertNotEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // Clicking view 1610612758 ends the capture screen; its result is passed on to the hub by
        // hand, and the hub then answers "E0006".
        screen.findViewById(1610612758).performClick();
        shadowOf(cancelled).receiveResult(capture, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("E0006", result(cancelled, RequestCode.RESQ_CAP_SIGN_IMG).getStatus());
    }

    @Test
    public void addedJobAndSingleJobAreSigned() throws Exception {
        ArrayList<SignDataInfos> infos = new ArrayList<SignDataInfos>();
        SignDataInfos info = new SignDataInfos();
        info.setBusinessId("B1");
        info.setData(b64("added"));
        infos.add(info);
        PopupWindow before = host.latestPopup();
        MSSPMainActivity add = host.start(SignetHost.request(RequestCode.RESQ_ADD_SIGN)
                .putExtra(MSSPConst.SIGN_ADD_SIGN_INFOS, infos).putExtra(MSSPConst.SIGN_ADD_SIGN_POLICY, "SHA256withRSA")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_DATA, "CLEAR_DATA").putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_SIGN, "SIGN")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_MEMO, "added"));
        // A wrong PIN first; the next popup must be the retry dialog, not a result.
        type(before = newPopup(before), "000000");
        View retry = (before = newPopup(before)).getContentView();
        assertTrue(text(retry, 1342177282).startsWith("口令错误"));
        // Retry reopens the keyboard, and the right PIN then finishes the added job.
        retry.findViewById(1342177283).performClick();
        type(newPopup(before), PIN);
        ResultEntity added = finished(add, RequestCode.RESQ_ADD_SIGN);
        // For an added job the signId is a new group on the server whose first job holds the
        // submitted data.
        SigningServer.Job job = host.server.groups.get(added.getSignId()).jobs.get(0);
        assertEquals(b64("added"), job.data);
        assertEquals(job.signature, added.getSignDatas().get(0).getSignature());

        // 1001 signs through the sign-init of the id it is given: a one-job group's id.
        SigningServer.Group single = group("single");
        before = host.latestPopup();
        MSSPMainActivity sign = host.start(SignetHost.request(RequestCode.RESQ_SIGN).putExtra(MSSPConst.SIGN_JOB_ID, single.id));
        type(newPopup(before), PIN);
        ResultEntity signed = finished(sign, RequestCode.RESQ_SIGN);
        assertEquals(single.jobs.get(0).signature, signed.getSignDatas().get(0).getSignature());

        // An added login (AUTH) job is confirmed without a PIN.
        before = host.latestPopup();
        add = host.start(SignetHost.request(RequestCode.RESQ_ADD_SIGN)
                .putExtra(MSSPConst.SIGN_ADD_SIGN_INFOS, infos).putExtra(MSSPConst.SIGN_ADD_SIGN_POLICY, "SHA256withRSA")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_DATA, "CLEAR_DATA").putExtra(MSSPConst.SIGN_ADD_SIGN_TYPE_SIGN, "AUTH")
                .putExtra(MSSPConst.SIGN_ADD_SIGN_MEMO, "login"));
        // The confirm button at 1073741827 is the same one the QR login clicks; no PIN is typed.
        newPopup(before).getContentView().findViewById(1073741827).performClick();
        added = finished(add, RequestCode.RESQ_ADD_SIGN);
        // The signature verifies under the login certificate, as the sign type was AUTH.
        host.verify("SHA256withRSA", "RSA_LOGIN_CERT" + msspID, "added", added.getSignDatas().get(0).getSignature());
    }

    @Test
    public void wrongPinShowsTheServiceErrorOffersRetryAndEndsLocked() throws Exception {
        // Taken before the flow starts so that the first newPopup finds the keyboard.
        PopupWindow popup = host.latestPopup();
        MSSPMainActivity docu = host.start(SignetHost.request(RequestCode.RESQ_SIGN_DOCU)
                .putExtra(MSSPConst.DOCU_ID, group("locked").jobs.get(0).id));
        // Each wrong try below MAX_PIN_TRIES reports MAX_PIN_TRIES minus tries left; if
        // MAX_PIN_TRIES were 3, try 1 shows 2 and try 2 shows 1.
        for (int tries = 1; tries < SigningServer.MAX_PIN_TRIES; tries++) {
            type(popup = newPopup(popup), "000000");
            View dialog = (popup = newPopup(popup)).getContentView();
            assertEquals("口令错误,还可尝试" + (SigningServer.MAX_PIN_TRIES - tries) + "次", text(dialog, 1342177282));
            assertEquals("重试", text(dialog, 1342177283));
            dialog.findViewById(1342177283).performClick();
        }
        // The final wrong try shows a one-button message starting with PIN_LOCKED, and closing it
        // ends the document flow with "E0006".
        type(popup = newPopup(popup), "000000");
        View locked = (popup = newPopup(popup)).getContentView();
        assertTrue(text(locked, 536870914).startsWith("PIN_LOCKED"));
        locked.findViewById(536870915).performClick();
        assertEquals("E0006", result(docu, RequestCode.RESQ_SIGN_DOCU).getStatus());

        // With the key locked, the first new popup of a group request is the key-state message and
        // not a keyboard; closing it ends with "E0001".
        MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP)
                .putExtra(MSSPConst.SIGN_GROUP_ID, group("group").id));
        View state = newPopup(popup).getContentView();
        assertTrue(text(state, 536870914).startsWith("密钥已冻结"));
        state.findViewById(536870915).performClick();
        assertEquals("E0001", result(hub, RequestCode.RESQ_SIGN_GROUP).getStatus());
    }

    /** QR codes from the camera: a login group confirmed without a PIN (1004), a two-item group (1008), and plain text (1039). */
    @Test
    public void qrCodesLogInSignTheirGroupOrAreRefused() throws Exception {
        SigningServer.Group login = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "AUTH", "登录",
                Arrays.asList(b64("login")));
        PopupWindow before = host.latestPopup();
        MSSPMainActivity qrLogin = host.start(SignetHost.request(RequestCode.RESQ_QR_LOGIN));
        // The scanned text is JSON whose signtoken holds the group id.
        host.scan(qrLogin, "{\"signtoken\":\"" + login.id + "\"}");
        newPopup(before).getContentView().findViewById(1073741827).performClick();
        finished(qrLogin, RequestCode.RESQ_QR_LOGIN);
        // The server marks the login group signed after the confirm click alone.
        assertTrue(login.signed);
        host.verify("SHA256withRSA", "RSA_LOGIN_CERT" + msspID, "login", login.jobs.get(0).signature);

        SigningServer.Group group = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "SIGN", "处方",
                Arrays.asList(b64("recipe 1"), b64("recipe 2")));
        before = host.latestPopup();
        MSSPMainActivity qrSign = host.start(SignetHost.request(RequestCode.RESQ_QR_SIGN));
        host.scan(qrSign, "{\"signtoken\":\"" + group.id + "\"}");
        type(newPopup(before), PIN);
        // Both items of the group are signed and returned in their data order.
        List<SignDataReturnInfo> signed = finished(qrSign, RequestCode.RESQ_QR_SIGN).getSignDatas();
        host.verify("SHA256withRSA", "RSA_SIGN_CERT" + msspID, "recipe 1", signed.get(0).getSignature());
        host.verify("SHA256withRSA", "RSA_SIGN_CERT" + msspID, "recipe 2", signed.get(1).getSignature());

        MSSPMainActivity plain = host.start(SignetHost.request(RequestCode.RESQ_QR_SIGN_ENTREPRISE));
        host.scan(plain, "not a sign code");
        // Text that is not a sign code shows this message and ends with "E0007".
        assertEquals("签名码不正确", text(host.latestPopup().getContentView(), 536870914));
        assertEquals("E0007", result(plain, RequestCode.RESQ_QR_SIGN_ENTREPRISE).getStatus());
    }

    /** 1031 with the finger then the PIN; a group signed by the finger alone after a failed one; 1032, then the PIN again. */
    @Test
    public void fingerprintSigningOnAndOff() throws Exception {
        // fingerOn enables fingerprint signing and hands back the shadow sensor to drive later
        // prompts.
        ShadowFingerprintManager sensor = fingerOn();
        PopupWindow popup = host.latestPopup();
        String encrypted = DeviceStore.getCipherInfo(host.app, "KEY_FINGER_ENC_RESULT" + msspID);
        // The stored KEY_FINGER_ENC_RESULT decodes to 16 bytes; a later test swaps it for 15
        // bytes.
        assertEquals(16, Base64.decode(encrypted).length);

        SigningServer.Group group = group("finger");
        MSSPMainActivity sign = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP).putExtra(MSSPConst.SIGN_GROUP_ID, group.id));
        View check = (popup = newPopup(popup)).getContentView();
        // A failed finger only changes the prompt text at 1610612737; the job stays unsigned.
        sensor.authenticationFails();
        SignetHost.await("failed finger", () -> text(check, 1610612737).equals("验证失败"));
        assertNull(group.jobs.get(0).signature);
        // A success on the same prompt signs the group without a PIN.
        sensor.authenticationSucceeds();
        ResultEntity signed = finished(sign, RequestCode.RESQ_SIGN_GROUP);
        host.verify("SHA256withRSA", "RSA_SIGN_CERT" + msspID, "finger", signed.getSignDatas().get(0).getSignature());

        // A document signed by the finger after the key was locked: the message says why, and cancel closes it.
        MSSPMainActivity docu = host.start(SignetHost.request(RequestCode.RESQ_SIGN_DOCU).putExtra(MSSPConst.DOCU_ID, group("docu").jobs.get(0).id));
        popup = newPopup(popup);
        SigningServer.User user = host.server.users.get(msspID);
        // The lock is set by reflection one minute ahead, after the prompt is showing and before
        // the finger succeeds, so signing meets it.
        ReflectionHelpers.setField(user, "lockedUntil", System.currentTimeMillis() + 60000);
        sensor.authenticationSucceeds();
        assertTrue(text((popup = newPopup(popup)).getContentView(), 536870914).startsWith("PIN_LOCKED"));
        popup.getContentView().findViewById(536870915).performClick();
        assertFalse(popup.isShowing());
        assertEquals("E0006", result(docu, RequestCode.RESQ_SIGN_DOCU).getStatus());
        // Cleared so the rest of the test can sign again.
        ReflectionHelpers.setField(user, "lockedUntil", 0L);

        // Disabling finishes with no popup interaction.
        finished(host.start(SignetHost.request(RequestCode.RESQ_DISABLE_FINGER)), RequestCode.RESQ_DISABLE_FINGER);
        MSSPMainActivity again = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP).putExtra(MSSPConst.SIGN_GROUP_ID, group("pin").id));
        // Once fingerprint is off, the next group asks for the PIN keyboard again.
        type(newPopup(popup), PIN);
        finished(again, RequestCode.RESQ_SIGN_GROUP);
    }

    /** A keyboard signing task given an empty PIN offers retry, and retry opens the PIN keyboard again. */
    @Test
    public void emptyPinRetryReopensThePinKeyboard() throws Exception {
        // A plain activity with a WebView as content; the task is given the page and activity
        // directly, without the hub.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WebView page = new WebView(screen);
        screen.setContentView(page);
        UserGetSignDataResponse job = JSONUtils.JSON2Object("{\"signType\":\"SIGN\"}", UserGetSignDataResponse.class);
        PopupWindow popup = host.latestPopup();
        // The task is started with an empty PIN and request code -1.
        new KeyBoardSignDataTask(msspID, page, screen, job, "", -1, "", "userSignData").execute();
        View retry = (popup = newPopup(popup)).getContentView();
        // The empty PIN yields a retry dialog with the length message "请输入6-12位口令".
        assertEquals("请输入6-12位口令", text(retry, 1342177282));
        retry.findViewById(1342177283).performClick();
        // The reopened keyboard shows "1" at view 536875009.
        assertEquals("1", text(newPopup(popup).getContentView(), 536875009));
    }

    /** By the finger: a document, the offline certificate (1050) and an offline signature, the prompt kept as it was; then a lost IV, and a stored PIN that no longer decrypts. */
    @Test
    public void fingerprintDocumentOfflineAndUnreadableStore() throws Exception {
        ShadowFingerprintManager sensor = fingerOn();
        PopupWindow popup = host.latestPopup();
        SigningServer.Job docu = group("%PDF-1.4 finger").jobs.get(0);
        MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_DOCU).putExtra(MSSPConst.DOCU_ID, docu.id));
        View check = (popup = newPopup(popup)).getContentView();
        sensor.authenticationSucceeds();
        String signed = finished(hub, RequestCode.RESQ_SIGN_DOCU).getSignData();
        assertEquals(docu.signature, signed);
        // After a success the prompt keeps "验证指纹", whereas a failure changes it.
        assertEquals("验证指纹", text(check, 1610612737));

        MSSPMainActivity cert = host.start(SignetHost.request(RequestCode.RESQ_REQ_OFFLINE_CERT));
        popup = newPopup(popup);
        sensor.authenticationSucceeds();
        SignetHost.await("offline certificate", cert::isFinishing);
        // Fingerprint also unlocks the offline certificate request, which finishes with "0000".
        assertEquals("0000", shadowOf(cert).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        MSSPMainActivity offline = host.start(SignetHost.request(RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN)
                .putExtra(MSSPConst.OFFLINE_SIGN_POLICY, "RSA").putExtra(MSSPConst.OFFLINE_HASH_POLICY, "SHA256")
                .putExtra(MSSPConst.OFFLINE_SIGN_TYPE, "SIGN").putExtra(MSSPConst.OFFLINE_DATA_TYPE, "CLEAR_DATA")
                .putExtra(MSSPConst.OFFLINE_TEXT, "offline text"));
        check = (popup = newPopup(popup)).getContentView();
        sensor.authenticationSucceeds();
        SignetHost.await("offline signature", offline::isFinishing);
        assertEquals("0000", shadowOf(offline).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        assertEquals("验证指纹", text(check, 1610612737));

        String iv = DeviceStore.getCipherInfo(host.app, "KEY_FINGER_IV" + msspID);
        // With a blank IV the group flow ends with "E0001" and no prompt is waited for.
        DeviceStore.setCipherInfo(host.app, "KEY_FINGER_IV" + msspID, "");
        hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP).putExtra(MSSPConst.SIGN_GROUP_ID, group("no iv").id));
        assertEquals("E0001", result(hub, RequestCode.RESQ_SIGN_GROUP).getStatus());

        // The IV is restored but the stored result becomes 15 zero bytes instead of 16, so after a
        // successful finger the flow falls back to the PIN retry dialog.
        DeviceStore.setCipherInfo(host.app, "KEY_FINGER_IV" + msspID, iv);
        DeviceStore.setCipherInfo(host.app, "KEY_FINGER_ENC_RESULT" + msspID, Base64.toBase64String(new byte[15]));
        hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP).putExtra(MSSPConst.SIGN_GROUP_ID, group("stale").id));
        check = (popup = newPopup(popup)).getContentView();
        sensor.authenticationSucceeds();
        View retry = (popup = newPopup(popup)).getContentView();
        assertEquals("验证指纹", text(check, 1610612737));
        assertEquals("请输入6-12位口令", text(retry, 1342177282));
        // Retry then opens the keyboard, and the PIN finishes the group.
        retry.findViewById(1342177283).performClick();
        type(newPopup(popup), PIN);
        finished(hub, RequestCode.RESQ_SIGN_GROUP);
    }

    /** Turns fingerprint signing on (1031): the finger, then the PIN. */
    private ShadowFingerprintManager fingerOn() throws Exception {
        StandInKeyStore.install();
        ShadowFingerprintManager sensor = Shadow.extract(host.app.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled finger, both needed before the enable request starts.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        PopupWindow popup = host.latestPopup();
        MSSPMainActivity on = host.start(SignetHost.request(RequestCode.RESQ_ENABLE_FINGER));
        // The IV appears once the fingerprint key is made; only then does the finger success
        // count.
        SignetHost.await("fingerprint key", () -> !DeviceStore.getCipherInfo(host.app, "KEY_FINGER_IV" + msspID).isEmpty());
        sensor.authenticationSucceeds();
        // The PIN keyboard follows the finger to finish enabling.
        type(newPopup(popup), PIN);
        SignetHost.await("fingerprint on", on::isFinishing);
        assertEquals("0000", shadowOf(on).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));
        return sensor;
    }

    /**
     * Like result, but also requires status "0000".
     */
    private ResultEntity finished(MSSPMainActivity hub, int code) throws Exception {
        ResultEntity result = result(hub, code);
        assertEquals("0000", result.getStatus());
        return result;
    }

    /**
     * Waits for the activity to finish, then checks the request code both as the activity's result
     * code and inside the ResultEntity.
     */
    private static ResultEntity result(MSSPMainActivity hub, int code) throws Exception {
        SignetHost.await("result " + code, hub::isFinishing);
        assertEquals(code, shadowOf(hub).getResultCode());
        ResultEntity result = APPUtils.onSuccess(shadowOf(hub).getResultIntent());
        assertEquals(code, result.getRequestCode());
        return result;
    }

    private static Intent captureScreen(final MSSPMainActivity hub) throws Exception {
        // Waits until the hub has started some activity for a result, then checks that it is
        // CaptureSignActivity.
        SignetHost.await("capture screen", () -> shadowOf(hub).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(CaptureSignActivity.class.getName(), capture.getComponent().getClassName());
        return capture;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The memo and the single data item both come from text.
     */
    private SigningServer.Group group(String text) throws Exception {
        return host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "SIGN", text, Arrays.asList(b64(text)));
    }

    private static String b64(String text) throws Exception {
        return Base64.toBase64String(text.getBytes("UTF-8"));
    }

    /**
     * A popup counts only if it differs by identity from before and is showing; before may be null
     * when no popup has been shown yet.
     */
    private PopupWindow newPopup(final PopupWindow before) throws Exception {
        SignetHost.await("popup", () -> host.latestPopup() != before && host.latestPopup().isShowing());
        return host.latestPopup();
    }

}
