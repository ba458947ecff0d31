/*
 * Checks DeviceStore on Robolectric's application context. A value written with setCipherInfo must
 * not show as plain text anywhere in the CIPHER_PREFS preferences, yet it must read back
 * unchanged. Keys never written read as an empty string from both stores. localHasCert turns true
 * once a cipher entry exists under "SM2_LOGIN_CERT" plus the user id. removeOfflineCert clears
 * both the cipher certificate entry and the plain key entry for that user.
 */
package cn.org.bjca.signet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    @Test
    public void cipherValueIsNotPlainAtRestAndMissingKeysReadEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceStore.setCipherInfo(ctx, "KEY_ACCESS_TOKEN", "token-123");
        // Dumps every stored entry through getAll().toString(), so the next assertion covers the
        // whole preferences content and not just one key.
        String raw = ctx.getSharedPreferences(DeviceStore.CIPHER_PREFS, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains("token-123"));
        assertEquals("token-123", DeviceStore.getCipherInfo(ctx, "KEY_ACCESS_TOKEN"));
        // An absent key reads as "" rather than null, which is what callers compare against.
        assertEquals("", DeviceStore.getCipherInfo(ctx, "KEY_MSSP_ID"));
        assertEquals("", DeviceStore.getPlainInfo(ctx, "KEY_SERV_URL"));
    }

    @Test
    public void certificatesAreFoundAndOfflineOnesRemovedFromBothStores() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(DeviceStore.localHasCert("u1", ctx));
        DeviceStore.setCipherInfo(ctx, "SM2_LOGIN_CERT" + "u1", "MIIB");
        assertTrue(DeviceStore.localHasCert("u1", ctx));

        DeviceStore.setCipherInfo(ctx, "CERT_OFFLINE_SIGN_RSA" + "u1", "cert");
        DeviceStore.setPlainInfo(ctx, "KEY_OFFLINE_SIGN_RSA" + "u1", "key");
        DeviceStore.removeOfflineCert("u1", ctx);
        assertEquals("", DeviceStore.getCipherInfo(ctx, "CERT_OFFLINE_SIGN_RSA" + "u1"));
        assertEquals("", DeviceStore.getPlainInfo(ctx, "KEY_OFFLINE_SIGN_RSA" + "u1"));
    }
}
