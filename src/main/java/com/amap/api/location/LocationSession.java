package com.amap.api.location;

import android.location.Location;

/**
 * The state of one location session: the last fix, when GPS last had a fix with several
 * satellites, and whether GPS is available.
 */
class LocationSession {
    long lastGpsFixTime;
    boolean gpsAvailable;
    /**
     * Written directly by both the GPS and the network listeners; whichever fix came last wins.
     */
    Location lastLocation;

    void setGpsAvailable(boolean available) {
        gpsAvailable = available;
    }

    /** Receives each fix of the session. */
    interface Listener {
        void onLocationChanged(Location location);
    }
}
