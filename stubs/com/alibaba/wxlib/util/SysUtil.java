// Stand-in for the OpenIM SDK's SysUtil: the stand-in IM keeps no state and runs no separate TCMS
// service process.
package com.alibaba.wxlib.util;

import android.app.Application;
import android.content.Context;

public class SysUtil {
    public static void setApplication(Application app) {
    }

    public static boolean isTCMSServiceProcess(Context ctx) {
        return false;
    }
}
