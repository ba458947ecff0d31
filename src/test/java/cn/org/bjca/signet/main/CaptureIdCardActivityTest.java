/*
 * Feeds CaptureIdCardActivity two JPEG camera shots, front then back, and checks that both card
 * images are saved, that card data is kept, and that the activity finishes with RESULT_OK. The
 * file names end in random suffixes that the activity keeps in DeviceStore under
 * "TMP_POSPIC_RANDOM" and "TMP_NEGPIC_RANDOM", so the test reads those keys to find the files.
 */
package cn.org.bjca.signet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.org.bjca.signet.DeviceStore;
import cn.org.bjca.signet.SignetHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureIdCardActivityTest {

    /**
     * A solid-colour 1600 by 1200 landscape frame, compressed to JPEG at quality 90, in the form
     * onPictureTaken receives.
     */
    static byte[] shot(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void bothSidesAreSavedWhereTheUploadReadsThem() {
        SignetHost.backCamera();
        CaptureIdCardActivity activity = Robolectric.buildActivity(CaptureIdCardActivity.class).setup().get();
        activity.onPictureTaken(shot(Color.WHITE), null);
        // After the first side the activity must stay open for the second.
        assertFalse(activity.isFinishing());
        activity.onPictureTaken(shot(Color.GRAY), null);

        File pos = new File(activity.getFilesDir(), "ID_CARD_PIC_POSITIVE" + DeviceStore.getPlainInfo(activity, "TMP_POSPIC_RANDOM") + ".jpg");
        File neg = new File(activity.getFilesDir(), "ID_CARD_PIC_NEGTIVE" + DeviceStore.getPlainInfo(activity, "TMP_NEGPIC_RANDOM") + ".jpg");
        Bitmap front = BitmapFactory.decodeFile(pos.getPath());
        // The frame's band of the landscape shot, turned upright: a landscape card.
        assertEquals(960, front.getWidth());
        // The saved front is 960 by 480, twice as wide as it is tall.
        assertEquals(480, front.getHeight());
        assertTrue(neg.isFile());
        // After both shots the static cardInfo is set and a non-empty "KEY_IDCARD_HEAD_CODE" is
        // stored.
        assertNotNull(CaptureIdCardActivity.cardInfo);
        assertFalse(DeviceStore.getPlainInfo(activity, "KEY_IDCARD_HEAD_CODE").isEmpty());
        // The second shot ends the activity.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
