/*
 * Checks that LiveActivity, started through the Bulider with the licence left at its placeholder
 * text, refuses the check while it is being created. It must call the result callback exactly once
 * with isSuccess false, finish itself and report RESULT_CANCELED.
 */
package cn.org.bjca.ocr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.org.bjca.ocr.callback.ResultCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void placeholderLicenceIsRefused() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays let the anonymous callback write results back, since it can only
        // capture final locals.
        final int[] calls = {0};
        // Starts as true, so the assertion below passes only if the callback really wrote false.
        final boolean[] success = {true};
        ArrayList<Integer> actions = new ArrayList<Integer>();
        actions.add(700);
        new Bulider().setLicence("YOUR_LIVE_CHECK_LICENCE").isResultPage(true).setLives(actions, 3, true, true, 2)
                .setResultCallBack(new ResultCallBack() {
                    public void result(boolean isSuccess, boolean isBack, String errorMsg, double score, int errorCode,
                                       byte[] bestFaceImage, HashMap<Integer, byte[]> actionImages) {
                        calls[0]++;
                        success[0] = isSuccess;
                    }
                }).startActivity(host, LiveActivity.class, 200003);

        // Robolectric records the start-for-result instead of launching it, so the test builds
        // LiveActivity from the recorded intent by hand.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(200003, started.requestCode);
        // Only create() runs, so the refusal and finish have to happen in onCreate.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, started.intent).create().get();
        assertEquals(1, calls[0]);
        assertFalse(success[0]);
        assertTrue(live.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(live).getResultCode());
    }
}
