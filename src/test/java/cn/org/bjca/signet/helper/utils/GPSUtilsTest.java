/*
 * Checks that DeviceInfoUtils.getLocation returns the GPS provider's last known fix and leaves no
 * GPS location request registered afterwards, using Robolectric's shadow location manager to
 * supply the fix and record requests.
 */
package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSUtilsTest {

    @Test
    public void locationIsReadOnceWithoutLeavingGpsUpdatesBehind() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The last known fix at latitude 39.9 and longitude 116.4 is what getLocation must return.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(39.9, DeviceInfoUtils.getLocation(app).getLatitude(), 0);
        // An empty request list means getLocation read the fix without leaving updates registered
        // with the GPS provider.
        assertTrue(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
