package cn.org.bjca.signet.keyboard;

import android.app.Activity;
import android.view.View;

import cn.org.bjca.signet.helper.utils.DialogUtils;

/**
 * Click handler for "forget password" in showNumKeyBoard. It shows a yes/no dialog warning that
 * the local certificate will be deleted.
 */
class KeyBoardUtils$17 implements android.view.View.OnClickListener
{
    
    private final Activity mActivity;
    private final String msspID;
    private final View mView;
    
    KeyBoardUtils$17(final Activity mActivity, final String msspID, final View mView) {
        this.mActivity = mActivity;
        this.msspID = msspID;
        this.mView = mView;
    }
    
    @Override
    public void onClick(final View view) {
        // Choosing "no" only closes the dialog and leaves the keyboard open.
        DialogUtils.showMsg(this.mActivity, "\u63d0\u793a", "\u672c\u64cd\u4f5c\u5c06\u5220\u9664\u672c\u5730\u8bc1\u4e66\n\n\u786e\u8ba4\u7ee7\u7eed?", "\u662f", new KeyBoardUtils$17$1(this, this.mActivity, this.msspID, this.mView), "\u5426", new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DialogUtils.closeSelectWindow();
            }
        });
    }
}
