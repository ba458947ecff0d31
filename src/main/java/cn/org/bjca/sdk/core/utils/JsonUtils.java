/*
 * Turns a JSON string into an object of the given class with Gson, logging a parse failure and
 * giving null instead of throwing.
 */
package cn.org.bjca.sdk.core.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * comment: JSON工具
 */
public class JsonUtils {

    /** null for null, empty or unreadable JSON. */
    public static <T> T toBean(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            Logs.e("toBean", e);
            return null;
        }
    }
}
