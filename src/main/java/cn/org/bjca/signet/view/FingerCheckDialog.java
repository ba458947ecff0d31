/*
 * Shows a fingerprint-check popup assembled by the nested Builder. Setters store the title, tip
 * and icon. create() builds the layout from LayoutUtils, makes the popup focusable with an
 * asset-image background and shows it. It then binds the views by numeric ID and wires the cancel
 * button to dismiss the popup and finish the host Activity. Because the builder keeps the bound
 * views, calling its setters after create() updates the visible popup.
 */
package cn.org.bjca.signet.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.org.bjca.signet.helper.utils.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;

public class FingerCheckDialog extends PopupWindow{
    public FingerCheckDialog(Context context) {
        super(context);
    }

    /**
     * The view fields stay null until create() runs, and the setters use that null check to decide
     * whether to update a live view.
     */
    public static class Builder {
        Context mContext;
        private String title;
        private String tip;
        private Drawable fingerDrawable;

        private TextView txvTitle;
        private ImageView fingerImg;
        private TextView txvTip;
        private Button btnCancel;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The views are only assigned in create(): values set before it are kept and shown by
         * create(), values set afterwards are shown immediately.
         */
        public Builder setTitle(String title){
            this.title = title;
            if (txvTitle != null) {
                txvTitle.setText(title);
            }
            return this;
        }

        public Builder setTip(String tip){
            this.tip = tip;
            if (txvTip != null) {
                txvTip.setText(tip);
            }
            return this;
        }

        @SuppressLint("NewApi")
		public Builder setFingerDrawable(Drawable drawable){
            this.fingerDrawable = drawable;
            if (fingerImg != null) {
                fingerImg.setBackground(fingerDrawable);
            }
            return this;
        }

        @SuppressLint("NewApi")
		public FingerCheckDialog create() {

            final FingerCheckDialog dialog = new FingerCheckDialog(mContext);

            View layout = LayoutUtils.getFingerDlgLayout(mContext);
            dialog.setContentView(layout);

            // 弹出窗体可获取焦点
            dialog.setFocusable(true);
            // Returning false leaves every touch to the popup's normal handling.
            dialog.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false; //将事件直接传递下去不处理
                }
            });

            // 设置背景图片，点击区域以外的区域消失
            AssetManager amanager = mContext.getAssets();
            // An IOException from open is ignored, leaving the stream null. The stream is closed
            // only after the drawable has been decoded from it.
            InputStream is = null;
            try {
                is = amanager.open("button_details_gohome.png");
            } catch (IOException e) {
            }
            Drawable d = Drawable.createFromStream(is, null);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            dialog.setBackgroundDrawable(d);

            // The popup is shown before its views are looked up, so the texts set next appear on a
            // window that is already visible.
            dialog.showAtLocation(layout, Gravity.CENTER, 0, 0);

            dialog.showAsDropDown(layout);

			// 弹窗的标题
			txvTitle = (TextView) layout.findViewById(1610612737);
			txvTitle.setText(title);

			// 弹窗的提示文字
			txvTip = (TextView) layout.findViewById(1610612740);
			txvTip.setText(tip);

            // 取消按钮
            btnCancel = (Button) layout.findViewById(1610612741);
            // Cancelling both dismisses the popup and finishes the activity, so mContext must be
            // an Activity.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ((Activity)mContext).finish();
                }
            });

            // 图标
            fingerImg = (ImageView) layout.findViewById(1610612738);
            fingerImg.setBackground(fingerDrawable);


            // The returned dialog is already showing, so callers only need to keep it in order to
            // dismiss it later.
            return dialog;
        }
    }
}
