package cn.org.bjca.sdk.core.inner.values;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.sdk.core.manage.CertPrefs;
import cn.org.bjca.sdk.core.values.EnvType;

/**
 * Runtime state of the SDK: the server environment, the client id the SDK screens act for, and
 * the PIN signet handed back for the last signing.
 */
public class PinStore {
    private static final PinStore INSTANCE = new PinStore();
    /**
     * Stays the public environment until setEnvType is called.
     */
    private EnvType envType = EnvType.PUBLIC;
    private String clientId;
    /**
     * Held only in memory; the stored copy is "savePin" in CertPrefs.
     */
    private String pin;

    public static PinStore getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public void setEnvType(EnvType type) {
        envType = type;
    }

    public void init(Context context, String clientId) {
        init(context);
        this.clientId = clientId;
    }

    /** isRemembered reads CertPrefs. */
    public void init(Context context) {
        CertPrefs.init(context);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /** True when a PIN came back from this signing and none is saved yet: offer to remember it. */
    public boolean isRemembered() {
        // A returned PIN with none saved gives true. Once a PIN is saved, or after setPin(null),
        // it gives false.
        return !TextUtils.isEmpty(pin) && TextUtils.isEmpty(CertPrefs.getString("savePin"));
    }
}
