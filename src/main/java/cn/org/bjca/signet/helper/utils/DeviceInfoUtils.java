/*
 * Collects device details: identifiers from TelephonyManager, model and OS version from Build, a
 * position from GPSUtils and the connected Wi-Fi SSID.
 */
package cn.org.bjca.signet.helper.utils;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.org.bjca.signet.helper.bean.LocationInfo;

public class DeviceInfoUtils {
    public static String getDeviceId(Context context) {
        // Returns the telephony device identifier; Android requires phone-state permission for
        // this and throws SecurityException without it.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getDeviceId();
    }

    public static String getMobile(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the SIM subscriber identity, not a phone number.
        return tm.getSubscriberId();
    }

    public static String getName() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static LocationInfo getLocation(Context context) {
        LocationInfo item = new LocationInfo();

        // Zeros are set first so that any exception below, including a null location, yields an
        // all-zero result instead of failing.
        item.setAltitude(0);
        item.setLatitude(0);
        item.setLongitude(0);
        item.setTime(0);

        try {
            GPSUtils gps = new GPSUtils(context);
            Location location = gps.getLocation();
            gps.stop();

            item.setLongitude(location.getLongitude());
            item.setLatitude(location.getLatitude());
            item.setAltitude(location.getAltitude());
            item.setTime(location.getTime());
        } catch (Exception e) {
        }

        return item;
    }

    public static String getWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android returns the SSID in double quotes when it decodes as UTF-8, or a placeholder
        // when it is unavailable.
        return wifiInfo.getSSID();
    }
}
