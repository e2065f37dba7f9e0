// Stands in for AMap's location SDK, which needs a device location service: see AMapLocationClient.
package com.amap.api.location;

/**
 * Only the interval, the once flag and the address flag change what AMapLocationClient reports;
 * the other settings are accepted and ignored.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy, Device_Sensors
    }

    private long interval;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    /**
     * Milliseconds between fixes; 0 (the default) or less reports a single fix.
     */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        return this;
    }

    public void setWifiScan(boolean wifiScan) {
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
    }
}
