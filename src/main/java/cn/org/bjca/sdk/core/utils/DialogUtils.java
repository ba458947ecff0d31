/*
 * Shows short toasts and at most one blocking progress dialog at a time, kept in a static field.
 * showLoading first dismisses any earlier dialog, and closeLoading dismisses and forgets it.
 */
package cn.org.bjca.sdk.core.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * comment: 提示与加载框
 */
public class DialogUtils {
    private static ProgressDialog loading;

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLoading(Activity activity, String msg) {
        closeLoading();
        loading = getLoading(activity, msg);
        loading.show();
    }

    public static void closeLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }

    public static ProgressDialog getLoading(Activity activity, String msg) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        // Not cancelable, so the back key cannot close it; it stays until dismissed in code, such
        // as by closeLoading.
        dialog.setCancelable(false);
        return dialog;
    }
}
