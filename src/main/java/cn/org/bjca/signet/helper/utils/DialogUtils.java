/*
 * Builds the SDK's modal UI: a progress spinner, a two-button selection popup, a one-button tip
 * popup, a confirmation popup that starts a signing task, and the title, tip and icon for a
 * fingerprint dialog builder. Each popup kind is tracked in one static field that its getter fills
 * and its close method dismisses and clears, so a close call acts on whichever window of that kind
 * was shown last. Every show method takes a layout from LayoutUtils, gets or creates the window,
 * sets a background image from assets, shows it centred, then fills text and wires buttons by view
 * id. Each popup's dismiss listener resets the activity window alpha to 1 through
 * setBackgroundAlpha. The close controls on the tip and selection popups cast the activity to
 * MSSPMainActivity, so those popups must be shown from that activity.
 */
package cn.org.bjca.signet.helper.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.protocol.AddSignDataJobResponse;
import cn.org.bjca.signet.helper.protocol.UserGetSignDataResponse;
import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;
import cn.org.bjca.signet.main.CommonSigner;
import cn.org.bjca.signet.main.MSSPMainActivity;
import cn.org.bjca.signet.task.SignAddDataJobForM2Task;
import cn.org.bjca.signet.task.SignDataForM2Task;
import cn.org.bjca.signet.task.SignDataTask;
import cn.org.bjca.signet.view.FingerCheckDialog;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class DialogUtils {


    /**
     * Holds the dialog from the latest showProcessDialog call. The no-argument close only reaches
     * this one, so an earlier dialog replaced by a later call can only be closed through the
     * reference that was returned for it.
     */
    private static ProgressDialog pDialog;

    /**
     * Set by showProcessDialog. The show methods below declare a parameter with the same name,
     * which shadows this field inside them.
     */
    private static Activity mActivity;

    /**
     * Each window is created lazily and reused while it is showing. Once its close method, the
     * back key or an outside touch has dismissed it, the next request builds a fresh window around
     * the new layout view.
     */
    private static PopupWindow selectWindow = null, tipWindow = null,
            confirmWindow = null;

    /**
     * Returns the existing window while it is showing, even if a different view is passed, so a
     * new layout only takes effect once that window has been dismissed.
     */
    private static PopupWindow getSelectWindow(View view) {
        if (selectWindow == null || !selectWindow.isShowing()) {
            // The fourth argument makes the window focusable, so it takes key input while it is
            // showing.
            selectWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
        }
        return selectWindow;
    }

    public static void closeSelectWindow() {
        if (selectWindow != null) {
            selectWindow.dismiss();
            // Clearing the field makes the next getSelectWindow call build a new window. The
            // dismiss call above also fires the dismiss listener, which restores the background
            // alpha.
            selectWindow = null;
        }
    }

    private static PopupWindow getTipWindow(View view) {
        if (tipWindow == null || !tipWindow.isShowing()) {
            tipWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
        }
        return tipWindow;
    }

    public static void closeTipWindow() {
        if (tipWindow != null) {
            tipWindow.dismiss();
            // Same rule as closeSelectWindow: dismiss, then clear the field so the next tip is
            // built fresh.
            tipWindow = null;
        }
    }

    /**
     * Same reuse rule as the other two getters, but this one is public.
     */
    public static PopupWindow getConfirmWindow(View view) {
        if (confirmWindow == null || !confirmWindow.isShowing()) {
            confirmWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);

        }
        return confirmWindow;
    }

    public static void closeConfirmWindow() {
        if (confirmWindow != null) {
            confirmWindow.dismiss();
            confirmWindow = null;
        }
    }

    /**
     * Only configures the builder and shows nothing itself, so the caller still has to build and
     * show the dialog. A failed asset open is swallowed and leaves the stream null, which skips
     * the close below.
     */
    public static void showFingerCheckDlg(Context ctx, FingerCheckDialog.Builder builder) {
        builder.setTitle("验证指纹");
        builder.setTip("使用指纹来验证身份");
        AssetManager mAssetManager = ctx.getAssets();
        InputStream check_image= null;
        try {
            String image_name="1-42.png";
            check_image = mAssetManager.open(image_name);
        } catch (Exception e) {
        }

        // The image is decoded before the stream is closed, because decoding reads from the open
        // stream.
        Drawable check_dr = Drawable.createFromStream(check_image, "");
        builder.setFingerDrawable(check_dr);
        if (check_image != null) {
            try {
                check_image.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Differs from showFingerCheckDlg only in the title, the tip and the asset name, so the caller
     * can switch the same builder to its failed state.
     */
    public static void showFingerCheckFailDlg(Context ctx, FingerCheckDialog.Builder builder) {
        builder.setTitle("验证失败");
        builder.setTip("验证失败,请重试");
        AssetManager mAssetManager = ctx.getAssets();
        InputStream check_image= null;
        try {
            String image_name="1-422.png";
            check_image = mAssetManager.open(image_name);
        } catch (Exception e) {
        }

        Drawable check_dr = Drawable.createFromStream(check_image, "");
        builder.setFingerDrawable(check_dr);
        if (check_image != null) {
            try {
                check_image.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The Context is cast to Activity, so a non-Activity context throws ClassCastException. It
     * returns null without showing anything when the activity is finishing, and callers must allow
     * for that.
     */
    public static ProgressDialog showProcessDialog(Context activity, String msg) {
        mActivity = (Activity) activity;
        if (mActivity.isFinishing()) {
            return null;
        }
        // Replaces the stored reference without dismissing any dialog that is still showing from
        // an earlier call.
        pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage(msg);
        // Cancelable, so the back key can dismiss the spinner before the work it covers is done.
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

        return pDialog;

    }


    public static void closeProcessDialog() {

        // The field is not cleared, so repeated calls dismiss the same dialog again.
        if (pDialog != null) {
             pDialog.dismiss();
        }

    }

    /**
     * Closes a specific dialog, such as the one returned by showProcessDialog. A null argument is
     * ignored, which covers the null returned for a finishing activity.
     */
    public static void closeProcessDialog(ProgressDialog myPDialog) {

        if (myPDialog != null) {
            myPDialog.dismiss();
        }

    }


    /**
     * Shows a one-button tip with a fixed title and close label. Clicking the button closes the
     * tip and reports error code E0006 for the given request code through msspBack, with empty
     * strings for the other three fields. The context must be an Activity.
     */
    public static void showBackMsg(String msg, final Context context, final int intentRequestCode) {
        View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeTipWindow();
                CommonSigner s = new CommonSigner(context);
                s.msspBack("", "", "", "E0006", intentRequestCode);
            }
        };

        showMsg((Activity) context, "提示", msg, "关闭", ocl);

    }


    /**
     * Shows the two-button selection popup. Each caller-supplied listener is attached as it is, so
     * the listener itself must close the window if the window is meant to close. When the activity
     * is finishing, only an error log of the left button text and the activity class name is
     * written.
     */
    public static void showMsg(final Activity mActivity,
                               String titleText,
                               String contentText,
                               String leftButtonText,
                               OnClickListener ocl1,
                               String rightButtonText,
                               OnClickListener ocl2) {
        if (mActivity.isFinishing()) {
            Log.e("YXXXXXXXXXX", leftButtonText + "-------"
                    + mActivity.getClass().getName());
            return;
        }

        View view = LayoutUtils.getSelectWindowLayout(mActivity);
        selectWindow = getSelectWindow(view);

        selectWindow.setTouchable(true);
        selectWindow.setFocusable(true);
        // Returning false passes every touch on to the window's own handling.
        selectWindow.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // 窗口关闭时恢复背景透明度
        selectWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // The alpha reset is posted through the activity's UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setBackgroundAlpha(mActivity, 1f);
                    }
                });
            }
        });

        AssetManager mAssetManager = mActivity.getAssets();
        InputStream bgStream = null;
        try {
            bgStream = mAssetManager.open("button_details_gohome.png");
        } catch (IOException e) {

        }
        Drawable bg = Drawable.createFromStream(bgStream, null);
        if (bgStream != null) {
            try {
                bgStream.close();
            } catch (IOException e) {
            }
        }
        selectWindow.setBackgroundDrawable(bg);

        // The window is shown centred in the window that holds the given view.
        selectWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        selectWindow.showAsDropDown(view);

        // 选择窗口布局中的控件 id
        ((TextView) view.findViewById(1342177282))
                .setText(contentText);
        ((TextView) view.findViewById(1342177281)).setText(titleText);

        ((TextView) view.findViewById(1342177285))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The top close control closes the window and calls userCancel. The cast
                        // throws if the popup was shown from any other activity type.
                        closeSelectWindow();
                        MSSPMainActivity msspMain = ((MSSPMainActivity) mActivity);
                        msspMain.userCancel();
                    }
                });
        // The left button takes the caller's first listener and the right button the second.
        Button but1 = ((Button) view
                .findViewById(1342177283));
        but1.setText(leftButtonText);

        but1.setOnClickListener(ocl1);
        Button but2 = ((Button) view
                .findViewById(1342177284));
        but2.setText(rightButtonText);
        but2.setOnClickListener(ocl2);


    }

    /**
     * The one-button tip version of showMsg. It follows the same steps as the two-button version,
     * using the tip layout, the tip window field and its own view ids.
     */
    public static void showMsg(final Activity mActivity, String titleText, String contentText, String buttonText, OnClickListener ocl) {
        if (mActivity.isFinishing()) {
            Log.e("YXXXXXXXXXX", buttonText + "-------"
                    + mActivity.getClass().getName());
            return;
        }

        View view = LayoutUtils.getTipWindowLayout(mActivity);
        tipWindow = getTipWindow(view);

        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);
        tipWindow.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // 窗口关闭时恢复背景透明度
        tipWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setBackgroundAlpha(mActivity, 1f);
                    }
                });
            }
        });

        AssetManager mAssetManager = mActivity.getAssets();
        InputStream bgStream = null;
        try {
            bgStream = mAssetManager.open("button_details_gohome.png");
        } catch (IOException e) {

        }
        Drawable bg = Drawable.createFromStream(bgStream, null);
        if (bgStream != null) {
            try {
                bgStream.close();
            } catch (IOException e) {
            }
        }
        tipWindow.setBackgroundDrawable(bg);

        tipWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        tipWindow.showAsDropDown(view);

        // 提示窗口布局中的控件 id
        ((TextView) view.findViewById(536870913)).setText(titleText);
        ((TextView) view.findViewById(536870914)).setText(contentText);

        ((TextView) view.findViewById(536870916)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same close behaviour as the selection popup: dismiss the tip, then cancel
                // through MSSPMainActivity.
                closeTipWindow();
                MSSPMainActivity msspMain = ((MSSPMainActivity) mActivity);
                msspMain.userCancel();
            }
        });
        // The single button gets the caller's text and listener. showBackMsg's listener closes the
        // tip itself before reporting back.
        Button but = ((Button) view.findViewById(536870915));
        but.setText(buttonText);
        but.setOnClickListener(ocl);


    }


    /**
     * Shows the confirmation popup anchored to mView, which must be a WebView because the confirm
     * handler casts it. The top close and cancel controls both report E0006 for the request code,
     * while confirm starts one of three signing tasks chosen by request code. Which response beans
     * may be null depends on the code: the init bean for the listed codes, the add-data bean for
     * RESQ_ADD_SIGN, and the sign-data bean otherwise.
     */
    public static void showConfirmDlg(final String msspID, final View mView, final Activity mActivity, final UserGetSignDataResponse mSignDataBean, final String mToken, final int mIntentRequestCode, final String signDataGroupId, final UserSignInitResponse mSignInitBean, final AddSignDataJobResponse mSignAddDataBean) {

        View view = LayoutUtils.getConfirmWindowLayout(mActivity);
        confirmWindow = getConfirmWindow(view);
        confirmWindow.setTouchable(true);
        confirmWindow.setFocusable(true);
        confirmWindow.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        AssetManager mAssetManager = mActivity.getAssets();
        InputStream bgStream = null;
        try {
            bgStream = mAssetManager.open("button_details_gohome.png");
        } catch (IOException e) {

        }
        Drawable bg = Drawable.createFromStream(bgStream, null);
        if (bgStream != null) {
            try {
                bgStream.close();
            } catch (IOException e) {
            }
        }
        confirmWindow.setBackgroundDrawable(bg);

        confirmWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setBackgroundAlpha(mActivity, 1f);
                    }
                });
            }
        });

        // Unlike the other popups, this one is positioned against the caller's view, not the view
        // from its own layout.
        confirmWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        confirmWindow.showAsDropDown(mView);

        // 确认窗口布局中的控件 id
        TextView tvTip = ((TextView) view.findViewById(1073741826));
        String memo = "";
        // Request codes 1009, 1002, 1001, 1035, 1004, 1008, 1039 and 1044 take the memo from the
        // sign-init response, and every other code takes it from the sign-data response when it
        // has one (1036 hands in the add-data bean, which has no memo). This list must stay
        // identical to the one in the confirm button handler.
        if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode || RequestCode.RESQ_LOGIN == mIntentRequestCode || RequestCode.RESQ_SIGN == mIntentRequestCode || RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode || RequestCode.RESQ_QR_LOGIN == mIntentRequestCode || RequestCode.RESQ_QR_SIGN == mIntentRequestCode || RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode || RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
            // No null check here, so for these request codes mSignInitBean must not be null.
            memo = mSignInitBean.getMemo();
        } else if (mSignDataBean != null) {
            memo = mSignDataBean.getMemo();
        }
        // Whatever StringUtils.isEmpty treats as empty becomes "". A memo of "X" gives the fixed
        // prompt, a newline, then X, and an empty memo gives the prompt and the newline alone.
        if (StringUtils.isEmpty(memo)) {
            memo = "";
        }
        tvTip.setText("请确认为本人操作\n" + memo);

        ((TextView) view.findViewById(1073741829)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the same E0006 result as the cancel button, but does it directly rather
                // than through runOnUiThread.
                closeConfirmWindow();
                CommonSigner s = new CommonSigner(mActivity);
                s.msspBack("", "", "", "E0006", mIntentRequestCode);
            }
        });
        Button but = ((Button) view.findViewById(1073741827));

        // The cipher info is read once, when the dialog is built, under a key made of
        // "KEY_LOGIN_RANDOM" followed by the mssp id. A click later uses this captured value
        // rather than reading it again.
        final String pin = DeviceStore.getCipherInfo(mActivity, "KEY_LOGIN_RANDOM" + msspID);
        but.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The window is dismissed before the task starts, so it cannot be confirmed twice
                // from the same popup.
                closeConfirmWindow();
                if (RequestCode.RESQ_SIGN_DOCU == mIntentRequestCode || RequestCode.RESQ_LOGIN == mIntentRequestCode || RequestCode.RESQ_SIGN == mIntentRequestCode || RequestCode.RESQ_SIGN_GROUP == mIntentRequestCode || RequestCode.RESQ_QR_LOGIN == mIntentRequestCode || RequestCode.RESQ_QR_SIGN == mIntentRequestCode || RequestCode.RESQ_QR_SIGN_ENTREPRISE == mIntentRequestCode || RequestCode.RESQ_SIGN_GROUP_RETURNPIN == mIntentRequestCode) {
                    // Each of the three tasks gets the captured pin, the mssp id, the token and
                    // the request code, but a different bean: the init bean here, the add-data
                    // bean for RESQ_ADD_SIGN, and the sign-data bean in the last branch.
                    new SignDataForM2Task(mActivity, pin, msspID, mToken, mSignInitBean, (WebView) mView, mIntentRequestCode, signDataGroupId).execute((Void) null);
                } else if (RequestCode.RESQ_ADD_SIGN == mIntentRequestCode) {
                    new SignAddDataJobForM2Task(mActivity, pin, msspID, mToken, mSignAddDataBean, (WebView) mView, mIntentRequestCode, signDataGroupId).execute((Void) null);
                } else {
                    // SignDataTask takes its arguments in a different order from the two M2 tasks,
                    // so check the order when changing this call.
                    new SignDataTask(msspID, (WebView) mView, mActivity, mSignDataBean, mToken, mIntentRequestCode, pin).execute((Void) null);
                }
            }
        });
        // The same local variable is reused for the cancel button.
        but = ((Button) view.findViewById(1073741828));
        but.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirmWindow();
                // Click handlers already run on the UI thread, so runOnUiThread runs this block at
                // once rather than queueing it.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        CommonSigner s = new CommonSigner(mActivity);
                        s.msspBack("", "", "", "E0006", mIntentRequestCode);
                    }
                });
            }
        });
    }

    /**
     * Changing the attributes object alone does not update the window; setAttributes has to be
     * called to apply the new alpha. 1f is fully opaque, and the shown code calls this method only
     * with 1f, from the dismiss listeners.
     */
    static void setBackgroundAlpha(Activity mActivity, float bgAlpha) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        mActivity.getWindow().setAttributes(lp);
    }


}
