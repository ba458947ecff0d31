/*
 * Builds a fingerprint prompt on a live Activity and reads its title and tip back by view id. The
 * first dialog gets its texts after create(), so the builder's setters must still reach a dialog
 * that is already shown. Clicking its button must finish the host Activity.
 */
package cn.org.bjca.signet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerCheckDialogTest {

    @Test
    public void promptShowsTextsAndCancelFinishesHost() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FingerCheckDialog.Builder builder = new FingerCheckDialog.Builder(host);
        // create() already shows the dialog, as the isShowing check right after it confirms.
        FingerCheckDialog dialog = builder.create();
        builder.setTitle("验证指纹").setTip("使用指纹来验证身份");
        assertTrue(dialog.isShowing());
        assertEquals("验证指纹", ((TextView) dialog.getContentView().findViewById(1610612737)).getText().toString());
        assertEquals("使用指纹来验证身份", ((TextView) dialog.getContentView().findViewById(1610612740)).getText().toString());
        ((Button) dialog.getContentView().findViewById(1610612741)).performClick();
        assertTrue(host.isFinishing());

        // Setters called before create() must give the same texts under the same view ids.
        dialog = new FingerCheckDialog.Builder(host).setTitle("验证失败").setTip("验证失败,请重试").create();
        assertEquals("验证失败", ((TextView) dialog.getContentView().findViewById(1610612737)).getText().toString());
        assertEquals("验证失败,请重试", ((TextView) dialog.getContentView().findViewById(1610612740)).getText().toString());
    }
}
