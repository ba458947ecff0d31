/*
 * Shows each dialog form of DialogUtils and DialogUtils2 and checks that the latest popup window
 * is showing the expected text under a given view id before dismissing it. Running the whole set
 * twice with different messages checks that a dismissed popup does not block the next one and that
 * the second round shows its own text.
 */
package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.org.bjca.signet.helper.protocol.UserSignInitResponse;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    /**
     * One activity for every dialog; popups are looked up through its application's shadow.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void popupDismissedByTheBackKeyShowsTheNextMessage() {
        for (final String m : new String[] { "first", "second" }) {
            // The two-button and one-button forms of each class keep their message under different
            // ids, and each id is pinned here.
            DialogUtils.showMsg(activity, "提示", m, "重试", null, "返回", null);
            shownThenDismissed(1342177282, m);
            DialogUtils.showMsg(activity, "提示", m, "关闭", null);
            shownThenDismissed(536870914, m);
            // The confirm dialog shows the memo from the init response after a fixed line and a
            // newline.
            DialogUtils.showConfirmDlg("U1", activity.getWindow().getDecorView(), activity, null, "token", 1009, "G1", memo(m), null);
            shownThenDismissed(1073741826, "请确认为本人操作\n" + m);
            DialogUtils2.showMsg(activity, m, "提示", "重试", null, "返回", null);
            shownThenDismissed(1342177281, m);
            DialogUtils2.showMsg(activity, m, "提示", "关闭", null, "G1");
            shownThenDismissed(536870913, m);
            DialogUtils2.showConfirmDlg("U1", activity.getWindow().getDecorView(), activity, null, "token", 1009, "G1", memo(m), null);
            shownThenDismissed(1073741826, "请确认为本人操作\n" + m);
        }
    }

    /** Checks that the popup shows text at id, then dismisses it as the back key does. */
    private void shownThenDismissed(int id, String text) {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(text, ((TextView) popup.getContentView().findViewById(id)).getText().toString());
        // Dismissing makes room for the popup of the next call, which then becomes the latest one.
        popup.dismiss();
    }

    private static UserSignInitResponse memo(String memo) {
        // Only the memo field is set; the text is spliced into JSON unescaped, so it must not
        // contain quotes.
        return JSONUtils.JSON2Object("{\"memo\":\"" + memo + "\"}", UserSignInitResponse.class);
    }
}
