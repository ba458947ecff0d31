package cn.org.bjca.sdk.core.manage;

import android.content.Context;
import android.text.TextUtils;

/**
 * 医生印章: set on the set-stamp page (or moved from an older version), kept in CertPrefs.
 */
public class StampProvider {

    public static boolean hasStamp(Context context) {
        // Null or empty counts as no stamp.
        return !TextUtils.isEmpty(getStamp(context));
    }

    public static String getStamp(Context context) {
        // Set up on each read, so callers need no prior CertPrefs.init.
        CertPrefs.init(context);
        return CertPrefs.getString("stamp");
    }

    public static String getStampPic(Context context) {
        CertPrefs.init(context);
        return CertPrefs.getString("stampPic");
    }
}
