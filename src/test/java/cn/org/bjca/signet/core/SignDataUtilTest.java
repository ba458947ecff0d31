/*
 * Exercises SignDataUtil's signing calls against the SigningServer held by a fresh SignetHost,
 * with a newly registered user in every test. The @Before step registers the user and reads that
 * user's access token from DeviceStore. Each test then creates sign groups on the server, fetches
 * their init data with the token, finishes signing with the PIN or the login random, and checks
 * the returned signatures against the certificates stored for the user. @After stops the server,
 * so tests do not share server state.
 */
package cn.org.bjca.signet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetException;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.protocol.GetKeyStateResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.helper.utils.JSONUtils;
import standin.server.SigningServer;

@RunWith(RobolectricTestRunner.class)
public class SignDataUtilTest {
    /**
     * PIN set at registration; the lock test deliberately types a different six-digit value.
     */
    private static final String PIN = "123456";
    private SignetHost host;
    private String msspID;
    private String token;

    @Before
    public void register() throws Exception {
        host = new SignetHost();
        msspID = host.register("张三", "110101199001011234", PIN);
        // The token is stored per user under "KEY_ACCESS_TOKEN" followed by the msspID, and every
        // SignDataUtil call below needs it.
        token = DeviceStore.getCipherInfo(host.app, "KEY_ACCESS_TOKEN" + msspID);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private String b64(String text) {
        return Base64.toBase64String(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * certKey is a stored-certificate prefix such as "RSA_SIGN_CERT"; adding msspID names this
     * user's certificate, and host.verify checks signature over text with it under alg.
     */
    private void verify(String alg, String certKey, String text, String signature) throws Exception {
        host.verify(alg, certKey + msspID, text, signature);
    }

    @Test
    public void groupSignaturesVerifyWithTheIssuedCertificates() throws Exception {
        // Each row gives the algorithm, the sign type and the certificate that must verify the
        // result; the AUTH row checks that login signatures verify under the login certificate,
        // not the sign one.
        String[][] cases = {{"SHA256withRSA", "SIGN", "RSA_SIGN_CERT"}, {"SM3withSM2", "SIGN", "SM2_SIGN_CERT"},
                {"SHA1withRSA", "AUTH", "RSA_LOGIN_CERT"}};
        for (String[] c : cases) {
            SigningServer.Group group = host.server.createSignGroup(msspID, c[0], "CLEAR_DATA", c[1], "处方",
                    Arrays.asList(b64("recipe 1"), b64("recipe 2")));
            UserSignInitResponse init = SignDataUtil.getSignInitData(token, group.id);
            // AUTH groups are finished with the login random stored for the user at registration,
            // while SIGN groups take the PIN.
            List<SignDataInfos> signed = SignDataUtil.signDataFinish(init.getSignDataInfos(), msspID, init.getDataType(),
                    init.getAlgoPolicy(), init.getSignType(), c[1].equals("AUTH") ? DeviceStore.getCipherInfo(host.app,
                    "KEY_LOGIN_RANDOM" + msspID) : PIN, group.id, token);
            assertEquals(2, signed.size());
            // Index 1 must verify against "recipe 2", so the results keep the order of the group's
            // data items.
            verify(c[0], c[2], "recipe 2", signed.get(1).getSignature());
        }
    }

    @Test
    public void singleJobAddedJobAndDocumentSign() throws Exception {
        SigningServer.Group group = host.server.createSignGroup(msspID, "SM3withSM2", "CLEAR_DATA", "SIGN", "", Arrays.asList(b64("job")));
        String jobId = group.jobs.get(0).id;
        // For a single job, getSignData fetches the job's data and signData signs it by job id,
        // with no init step.
        String data = SignDataUtil.getSignData(token, jobId).getData();
        verify("SM3withSM2", "SM2_SIGN_CERT", "job",
                SignDataUtil.signData(msspID, token, "SM3withSM2", jobId, data, PIN, "CLEAR_DATA", "SIGN"));

        // Built from JSON, so only the data field of the item is set.
        SignDataInfos item = JSONUtils.JSON2Object("{\"data\":\"" + b64("added") + "\"}", SignDataInfos.class);
        // getAddSignDataJob makes a new group on the server from the item and returns its id,
        // which then goes through the same init-and-finish path as a group made on the server.
        String added = SignDataUtil.getAddSignDataJob("SHA256withRSA", "CLEAR_DATA", "SIGN", "memo", Arrays.asList(item), token)
                .getSignDataGroupId();
        UserSignInitResponse init = SignDataUtil.getSignInitData(token, added);
        verify("SHA256withRSA", "RSA_SIGN_CERT", "added", SignDataUtil.signDataFinish(init.getSignDataInfos(), msspID,
                "CLEAR_DATA", "SHA256withRSA", "SIGN", PIN, added, token).get(0).getSignature());

        String docu = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "SIGN", "document",
                Arrays.asList(b64("contract"))).jobs.get(0).id;
        // signDocu is handed the document's job id rather than a group id; its signature must
        // verify against the document content under the RSA sign certificate.
        verify("SHA256withRSA", "RSA_SIGN_CERT", "contract", SignDataUtil.signDocu(msspID, docu, PIN, token, ""));
    }

    @Test
    public void wrongPinIsRefusedAndLocksTheKey() throws Exception {
        // A new group on each try: the wrong-PIN count carries across groups for the user, so the
        // last try reaches the lock.
        for (int i = 1; i <= SigningServer.MAX_PIN_TRIES; i++) {
            SigningServer.Group group = host.server.createSignGroup(msspID, "SHA256withRSA", "CLEAR_DATA", "SIGN", "",
                    Arrays.asList(b64("x")));
            UserSignInitResponse init = SignDataUtil.getSignInitData(token, group.id);
            try {
                SignDataUtil.signDataFinish(init.getSignDataInfos(), msspID, "CLEAR_DATA", "SHA256withRSA", "SIGN", "654321",
                        group.id, token);
                fail("a wrong PIN signs");
            } catch (SignetException e) {
                // Every try before MAX_PIN_TRIES must report "口令错误"; the try at MAX_PIN_TRIES must
                // report PIN_LOCKED instead.
                assertTrue(e.getMessage(), e.getMessage().contains(i < SigningServer.MAX_PIN_TRIES ? "口令错误" : "PIN_LOCKED"));
            }
        }
        // Once locked, the key state reads PIN_LOCKED with a positive lock time.
        GetKeyStateResponse state = SignDataUtil.checkKeyState(token);
        assertEquals("PIN_LOCKED", state.getState());
        assertTrue(state.getLockTime() > 0);
    }
}
