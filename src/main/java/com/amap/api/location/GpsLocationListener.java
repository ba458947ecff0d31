package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;

/** Hands each GPS fix to the locator's session, which then counts GPS as available, and listener. */
class GpsLocationListener implements LocationListener {
    private final GpsLocator locator;

    GpsLocationListener(GpsLocator locator) {
        this.locator = locator;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only GPS fixes mark GPS available. The session is updated before the listener runs, so
        // the listener sees this fix as lastLocation.
        locator.session.setGpsAvailable(true);
        locator.session.lastLocation = location;
        locator.listener.onLocationChanged(location);
    }
}
