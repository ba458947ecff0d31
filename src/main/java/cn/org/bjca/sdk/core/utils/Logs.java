/*
 * Logs errors under one tag to the Android log and copies the text to LogModel.append; for a
 * Throwable only its string form is copied, while the stack trace goes only to the Android log.
 */
package cn.org.bjca.sdk.core.utils;

import android.util.Log;

import cn.org.bjca.sdk.core.inner.model.LogModel;

/**
 * comment: 日志 (also into the local log once LogModel started)
 */
public class Logs {
    private static final String TAG = "YWQ_SDK";

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        LogModel.append(msg + ": " + t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        LogModel.append(msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
        LogModel.append(String.valueOf(t));
    }
}
