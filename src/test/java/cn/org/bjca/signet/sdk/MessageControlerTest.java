/*
 * Checks how signing-service results travel from an Intent to the app's callbacks.
 * APPUtils.onSuccess turns result extras, or a missing Intent, into a ResultEntity or a subclass
 * of it. MessageControler.messageHandle then routes that entity by request code to a
 * SignetCallBack method. The Receiver records only what the find-back and sign-image callbacks
 * deliver, so each test reads the routed entity from its got field.
 */
package cn.org.bjca.signet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.SignetHost;
import cn.org.bjca.signet.main.MSSPMainActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageControlerTest {

    /**
     * Is both a Context and a SignetCallBack in one object, as passed to messageHandle. All but
     * two callbacks ignore their entity, so got stays null unless find-back or sign-image routing
     * is chosen.
     */
    static class Receiver extends ContextWrapper implements SignetCallBack {
        ResultEntity got;

        Receiver() {
            super(RuntimeEnvironment.getApplication());
        }

        public void signDataCallBack(ResultEntity e) {}
        public void findBackUserCallBack(ResultEntity e) { got = e; }
        public void loginCallBack(ResultEntity e) {}
        public void qrLoginCallBack(ResultEntity e) {}
        public void registerCallBack(ResultEntity e) {}
        public void qrRegisterCallBack(ResultEntity e) {}
        public void qrSignDataCallBack(ResultEntity e) {}
        /**
         * SignImgEntity can be assigned to got, so it extends ResultEntity; this lets the
         * sign-image test read status and id through the same field.
         */
        public void setSignImageCallBack(SignImgEntity e) { got = e; }
        public void signDocuCallBack(ResultEntity e) {}
    }

    @Test
    public void nullIntentIsACancel() {
        ResultEntity e = APPUtils.onSuccess(null);
        assertEquals("E0006", e.getStatus());
        assertEquals("用户取消操作", e.getMsg());
        Receiver r = new Receiver();
        // got stays null here, since a missing Intent reaches neither recording callback.
        MessageControler.messageHandle(r, null);
        assertNull(r.got);
    }

    /** An enterprise find back with a wrong name reaches the app's findBackUserCallBack as a cancel. */
    @Test
    public void failedEnterpriseFindBackReachesFindBackUserCallBack() throws Exception {
        SignetHost host = new SignetHost();
        host.server.enrol("王五", "110101199002023456", "13800000000");
        final MSSPMainActivity hub = host.start(SignetHost.request(RequestCode.RESQ_FIND_BACK_ENTERPRISE_SIGNET));
        SignetHost.await("enterprise page", () -> SignetHost.lastUrl(hub).contains("olduseren.html"));
        SignetHost.page(hub, "findBackEnterprise", "王六", "110101199002023456", "SF", "某药房");
        SignetHost.await("refusal", () -> host.latestPopup() != null && host.latestPopup().isShowing());
        // Clicks the refusal popup's button, found by its view id, before the hub's result Intent
        // is read below.
        host.latestPopup().getContentView().findViewById(536870915).performClick();
        host.server.stop();
        Receiver r = new Receiver();
        MessageControler.messageHandle(r, shadowOf(hub).getResultIntent());
        assertEquals(RequestCode.RESQ_FIND_BACK_ENTERPRISE_SIGNET, r.got.getRequestCode());
        assertEquals("E0006", r.got.getStatus());
    }

    @Test
    public void signImageResultReachesItsCallBack() {
        Receiver r = new Receiver();
        // Request code 1010 with result code "0" must be routed to setSignImageCallBack, as the
        // instanceof check on got confirms.
        MessageControler.messageHandle(r, new Intent().putExtra(MSSPConst.SIGNET_REQUEST_CODE, 1010)
                .putExtra(MSSPConst.SIGNET_RESULT_CODE, "0").putExtra(MSSPConst.SIGNET_MSSP_ID, "u1"));
        assertTrue(r.got instanceof SignImgEntity);
        assertEquals("0", r.got.getStatus());
        assertEquals("u1", r.got.getMsspID());
    }

    @Test
    public void userResultCarriesTheUser() {
        // Request code 1014 makes onSuccess return a UserEntity, so the name, phone and id-card
        // extras survive the cast.
        UserEntity e = (UserEntity) APPUtils.onSuccess(new Intent().putExtra(MSSPConst.SIGNET_REQUEST_CODE, 1014)
                .putExtra(MSSPConst.SIGNET_RESULT_NAME, "张三").putExtra(MSSPConst.SIGNET_RESULT_PHONE, "13800000000")
                .putExtra(MSSPConst.SIGNET_RESULT_IDNUMBER, "110101199003070000"));
        assertEquals(1014, e.getRequestCode());
        assertEquals("张三", e.getUserName());
        assertEquals("13800000000", e.getUserPhoneNumber());
        assertEquals("110101199003070000", e.getUserIdCardNumber());
    }
}
