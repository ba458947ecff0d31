package cn.org.bjca.sdk.core.manage;

import android.content.Context;

import cn.org.bjca.sdk.core.inner.beans.UserInnerBean;

/**
 * What an earlier version of this SDK stored, for the one-time migration in CertPrefs. No earlier
 * version's storage exists in this app, so there is nothing to move: empty values.
 */
class LegacyData {

    /**
     * Every getter gives null or an empty bean, so the migration finds nothing to move.
     */
    static String getAppId(Context ctx) {
        return null;
    }

    static String getMsspId(Context ctx) {
        return null;
    }

    static UserInnerBean getUserBean(Context ctx) {
        return new UserInnerBean();
    }

    static String getBusinessJson(Context ctx) {
        return null;
    }
}
