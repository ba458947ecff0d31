package cn.org.bjca.sdk.core.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * comment: 通用工具
 */
public class CommUtils {

    /** The device id sent to the doctor service: the ANDROID_ID. */
    public static String getDeviceId(Context context) {
        // The value can change on a factory reset, and the doctor service then sees a new device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
