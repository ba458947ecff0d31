/*
 * Feeds satellite-status events straight into a GpsLocator built on the application's
 * LocationManager and checks the shared LocationSession it writes to. No fix time is recorded with
 * two satellites in use, but one is recorded with three. A stopped event clears GPS availability.
 */
package com.amap.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
    /**
     * Builds five GPS satellites, svids 1 to 5, and flags the first `used` of them as used in the
     * fix; status(3) marks svids 1, 2 and 3.
     */
    private static GpsStatus status(int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < 5; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 10f, 20f, false, false, i < used, false, 0f, false, 0f);
        }
        return GpsStatus.create(builder.build(), 0);
    }

    @Test
    public void fixNeedsThreeSatellitesAndStopMakesGpsUnavailable() {
        Context context = RuntimeEnvironment.getApplication();
        LocationSession session = new LocationSession();
        session.setGpsAvailable(true);
        GpsLocator locator = new GpsLocator(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), null, session);

        locator.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status(2));
        // lastGpsFixTime stays at its starting 0 while only two satellites are used.
        assertEquals(0, session.lastGpsFixTime);
        locator.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status(3));
        assertTrue(session.lastGpsFixTime > 0);

        locator.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED, null);
        assertFalse(session.gpsAvailable);
    }
}
