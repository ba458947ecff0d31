package cn.org.bjca.signet.keyboard;

import android.app.Activity;
import android.view.View;

import cn.org.bjca.signet.helper.utils.DialogUtils;

/**
 * Handles "yes" in the certificate-deletion dialog.
 */
class KeyBoardUtils$17$1 implements android.view.View.OnClickListener
{
    
    final KeyBoardUtils$17 parent;
    private final Activity mActivity;
    private final String msspID;
    private final View mView;
    
    KeyBoardUtils$17$1(final KeyBoardUtils$17 parent, final Activity mActivity, final String msspID, final View mView) {
        this.parent = parent;
        this.mActivity = mActivity;
        this.msspID = msspID;
        this.mView = mView;
    }
    
    @Override
    public void onClick(final View view) {
        // Dismisses without setting inputFinish, so the keyboard's dismiss listener also reports
        // E0006.
        KeyBoardUtils.popupWindow.dismiss();
        DialogUtils.closeSelectWindow();
        // The deletion follow-up is posted to the UI thread after both windows are closed.
        this.mActivity.runOnUiThread(new KeyBoardUtils$17$1$1(this, this.mActivity, this.msspID, this.mView));
    }
}
