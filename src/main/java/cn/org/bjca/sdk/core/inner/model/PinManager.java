package cn.org.bjca.sdk.core.inner.model;

import android.text.TextUtils;

import cn.org.bjca.sdk.core.manage.CertPrefs;

/**
 * 免密签名: on once the PIN-remember screen saved a PIN (CertPrefs "savePin").
 */
public class PinManager {
    private static final PinManager INSTANCE = new PinManager();

    public static PinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads CertPrefs each time, so clearing "savePin" turns exemption off at once.
     */
    public boolean isExempt() {
        return !TextUtils.isEmpty(CertPrefs.getString("savePin"));
    }
}
