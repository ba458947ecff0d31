/*
 * Writes a service URL into the plain store before SignetConfig.init, then checks that SERVICE_URL
 * returns it and that USERACTIVE resolves to its path. It also checks that getSignetErrorInfo maps
 * the known code 2005 to its message, while the unknown code 9999 comes back unchanged.
 */
package cn.org.bjca.signet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignetConfigTest {

    @Test
    public void lookupsAfterInit() {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceStore.setPlainInfo(ctx, "KEY_SERV_URL", "http://127.0.0.1:1/MSSPServer/m/");
        assertTrue(SignetConfig.init(ctx));
        assertEquals("http://127.0.0.1:1/MSSPServer/m/", SignetConfig.getSignetConfigInfo(SignetConfig.SERVICE_URL));
        assertEquals("m/useractive", SignetConfig.getSignetConfigInfo("USERACTIVE"));
        assertEquals("证书错误", SignetConfig.getSignetErrorInfo("2005"));
        assertEquals("9999", SignetConfig.getSignetErrorInfo("9999"));
    }
}
