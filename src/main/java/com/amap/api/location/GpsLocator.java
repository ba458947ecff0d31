/*
 * Registers GPS and network location listeners with an Android LocationManager and tracks
 * satellite status, writing the last fix time and GPS availability into the shared
 * LocationSession. requestLocationUpdates adds the status listener and both provider
 * registrations, and removeUpdates takes them off again. Satellite events reach onGpsStatusChanged
 * through GpsStatusHandler.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;

public class GpsLocator {
    LocationListener networkListener = new NetworkLocationListener(this);

    /*指定时间间隔以及移动距离后从GPS/GSM中获取定位信息的监听器*/
    LocationListener gpsListener = new GpsLocationListener(this);
    /**
     * Final and created once per instance, so removeUpdates unregisters the same object that
     * requestLocationUpdates added.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatusHandler(this);
    Context context;
    public LocationManager locationManager = null;
    LocationSession session;
    LocationSession.Listener listener;

    GpsLocator(Context context, LocationManager locationManager, LocationSession.Listener listener, LocationSession session) {
        this.context = context;
        this.locationManager = locationManager;
        this.session = session;
        this.listener = listener;
    }

    void init() {
    }

    void requestLocationUpdates(long minTime, float minDistance) {
        try {
            // Both registrations pass the main looper, so callbacks run on the main thread
            // whatever thread calls this. Any failure, such as a missing location permission, is
            // only printed, and registrations already made stay in place.
            Looper mainLooper = context.getMainLooper();
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            locationManager.addGpsStatusListener(gpsStatusListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener, mainLooper);
            // Network updates use a fixed 5000 ms interval and zero distance, whatever minTime and
            // minDistance are.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0.0F, networkListener, mainLooper);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    void removeUpdates() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        if (gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
        }
    }

    void onGpsStatusChanged(int event, GpsStatus status) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> satellites = status.getSatellites().iterator();
                // 统计参与定位的卫星数
                int usedInFix;
                // Stops at the end of the list or once the count passes getMaxSatellites.
                for (usedInFix = 0; (satellites.hasNext()) && (usedInFix <= maxSatellites); ) {
                    GpsSatellite satellite = satellites.next();
                    if (satellite.usedInFix()) {
                        usedInFix++;
                    }
                }
                // Example: 4 used satellites stamp the session with the current elapsedRealtime,
                // while 2 leave the previous time untouched.
                if (usedInFix >= 3) {
                    session.lastGpsFixTime = SystemClock.elapsedRealtime();
                }
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                session.setGpsAvailable(false);
                break;
        }
    }
}
