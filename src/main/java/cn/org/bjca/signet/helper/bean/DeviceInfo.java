/*
 * Collects six device attributes as strings. All six have setters, but only wifiSSID has a getter,
 * so code outside the class can read back just that one field.
 */
package cn.org.bjca.signet.helper.bean;

/**
 * Device description sent with registration and login.
 */
public class DeviceInfo {
    /**
     * Each field stays null until its setter runs.
     */
    private String imei;
    private String imsi;
    private String osVersion;
    private String deviceName;
    private String wifiSSID;
    private String appVersion;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
