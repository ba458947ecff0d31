package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;

/** Hands each network fix to the locator's session and listener. */
class NetworkLocationListener implements LocationListener {
    private final GpsLocator locator;

    NetworkLocationListener(GpsLocator locator) {
        this.locator = locator;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Network fixes replace lastLocation too, but gpsAvailable stays as it was.
        locator.session.lastLocation = location;
        locator.listener.onLocationChanged(location);
    }
}
