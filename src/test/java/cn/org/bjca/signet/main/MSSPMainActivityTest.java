/*
 * Drives MSSPMainActivity end to end through SignetHost: the certificates kept at registration,
 * group signing through the PIN keyboard, and offline certificates with offline signatures. Each
 * test registers a new user with PIN "246810" on the host's SigningServer in @Before and stops
 * that server in @After. Flows start from SignetHost.request intents; the tests wait with
 * SignetHost.await for a keyboard popup, type the PIN into it, then wait for the activity to
 * finish and read its result intent through Robolectric's shadow.
 */
package cn.org.bjca.signet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.org.bjca.signet.CertType;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.sdk.MSSPConst;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import standin.server.SigningServer;

@RunWith(RobolectricTestRunner.class)
public class MSSPMainActivityTest {
    private SignetHost host;
    private String msspID;

    @Before
    public void register() throws Exception {
        host = new SignetHost();
        msspID = host.register("李四", "110101198001011234", "246810");
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void registrationKeepsTheIssuedCertificates() {
        SignetSDKInstance sdk = SignetSDKInstance.getInstance("APP1");
        Map<CertType, String> certs = sdk.getUserCert(host.app, msspID, CertType.ALL_CERT);
        // ALL_CERT returns four certificates for a freshly registered user.
        assertEquals(4, certs.size());
        // analyzeCert splits the subject: CN holds the registered name and UID holds the msspID.
        Map<String, String> subject = sdk.analyzeCert(certs.get(CertType.RSA_SIGN_CERT));
        assertEquals("李四", subject.get("CN"));
        assertEquals(msspID, subject.get("UID"));
        // getUserList maps each msspID to the registered name.
        assertEquals("李四", sdk.getUserList(host.app).get(msspID));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupSigningReachesThePinKeyboardAndReturnsTheSignatures() throws Exception {
        SigningServer.Group group = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "SIGN", "处方",
                Arrays.asList(Base64.toBase64String("rx".getBytes("UTF-8"))));
        // RESQ_SIGN_GROUP reads the group to sign from the SIGN_GROUP_ID extra.
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_SIGN_GROUP)
                .putExtra(MSSPConst.SIGN_GROUP_ID, group.id));
        // Waits until a popup exists and is showing, since the PIN can only be typed into a
        // visible keyboard.
        SignetHost.await("PIN keyboard", () -> host.latestPopup() != null && host.latestPopup().isShowing());
        SignetHost.type(host.latestPopup(), "246810");
        SignetHost.await("signatures", hub::isFinishing);
        // The activity's result code is the request code itself.
        assertEquals(RequestCode.RESQ_SIGN_GROUP, shadowOf(hub).getResultCode());
        List<SignDataInfos> signed = (List<SignDataInfos>) shadowOf(hub).getResultIntent().getSerializableExtra(MSSPConst.SIGNET_SIGNDATAS);
        // The signature returned to the caller must equal the one the server recorded for the job.
        assertEquals(group.jobs.get(0).signature, signed.get(0).getSignature());
        // A length over 300 rules out an empty or truncated signature.
        assertTrue(group.jobs.get(0).signature.length() > 300);
    }

    @Test
    public void offlineCertificateThenOfflineSignature() throws Exception {
        final MSSPMainActivity cert = host.start(SignetHost.request(RequestCode.RESQ_REQ_OFFLINE_CERT));
        SignetHost.await("PIN keyboard", () -> host.latestPopup() != null);
        SignetHost.type(host.latestPopup(), "246810");
        SignetHost.await("offline certificate", cert::isFinishing);
        // "0000" is the result code the other tests treat as success.
        assertEquals("0000", shadowOf(cert).getResultIntent().getStringExtra(MSSPConst.SIGNET_RESULT_CODE));

        // The certificate flow's keyboard is kept so the next wait can tell the new keyboard from
        // it by identity.
        final PopupWindow certPad = host.latestPopup();
        final MSSPMainActivity sign = host.start(SignetHost.request(RequestCode.RESQ_REQ_OFFLINE_SINGLESIGN)
                .putExtra(MSSPConst.OFFLINE_SIGN_POLICY, "RSA").putExtra(MSSPConst.OFFLINE_HASH_POLICY, "SHA256")
                .putExtra(MSSPConst.OFFLINE_SIGN_TYPE, "SIGN").putExtra(MSSPConst.OFFLINE_DATA_TYPE, "CLEAR_DATA")
                .putExtra(MSSPConst.OFFLINE_TEXT, "offline text"));
        // Waits for any popup other than certPad.
        SignetHost.await("offline PIN keyboard", () -> host.latestPopup() != certPad);
        SignetHost.type(host.latestPopup(), "246810");
        SignetHost.await("offline signature", sign::isFinishing);
        Intent result = shadowOf(sign).getResultIntent();
        X509Certificate offlineCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(result.getStringExtra(MSSPConst.OFFLINE_USER_CERT))));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(offlineCert.getPublicKey());
        verifier.update("offline text".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(result.getStringExtra(MSSPConst.OFFLINE_SIGNATURE))));

        // A second offline signature; asked for again, the offline certificate records the two cached ones once each.
        final PopupWindow signPad = host.latestPopup();
        // Restarts with the first offline sign intent, so the same text is signed again under the
        // same policies.
        final MSSPMainActivity second = host.start(sign.getIntent());
        SignetHost.await("second offline PIN keyboard", () -> host.latestPopup() != signPad);
        SignetHost.type(host.latestPopup(), "246810");
        SignetHost.await("second offline signature", second::isFinishing);
        final PopupWindow secondPad = host.latestPopup();
        final MSSPMainActivity again = host.start(SignetHost.request(RequestCode.RESQ_REQ_OFFLINE_CERT));
        SignetHost.await("PIN keyboard again", () -> host.latestPopup() != secondPad);
        SignetHost.type(host.latestPopup(), "246810");
        SignetHost.await("offline certificate again", again::isFinishing);
        assertEquals(2, host.server.users.get(msspID).offlineSignatures.size());
    }
}
