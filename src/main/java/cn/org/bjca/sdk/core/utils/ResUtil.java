/*
 * Looks up layout and view ids by resource name in the calling app's package at run time;
 * getIdentifier gives 0 when no such resource exists.
 */
package cn.org.bjca.sdk.core.utils;

import android.content.Context;

/**
 * comment: 按名称查找资源
 */
public class ResUtil {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
