/*
 * Forwards each GPS status event, with the LocationManager's current GpsStatus, to the owning
 * GpsLocator.
 */
package com.amap.api.location;

import android.location.GpsStatus;

class GpsStatusHandler implements GpsStatus.Listener {
    final GpsLocator locator;

    GpsStatusHandler(GpsLocator locator) {
        this.locator = locator;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        GpsStatus gpsStatus = locator.locationManager.getGpsStatus(null);
        locator.onGpsStatusChanged(event, gpsStatus);
    }
}
