// Stand-in for the OpenIM SDK's entry point (the IM service cannot be had here): it keeps the
// application and hands out one kit per user.
package com.alibaba.mobileim;

import android.app.Application;

public class YWAPI {
    static Application application;

    public static void init(Application app, String appKey) {
        application = app;
    }

    public static YWIMKit getIMKitInstance(String userId, String appKey) {
        return new YWIMKit(application, userId, appKey);
    }
}
