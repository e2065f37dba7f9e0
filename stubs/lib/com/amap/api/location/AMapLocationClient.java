// Stands in for AMap's location SDK, which needs a device location service. Fixes come from the
// System properties amap.latitude, amap.longitude and amap.address, read at each fix.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * startLocation posts the first fix to the listener on the main looper, then one every
 * option interval unless the option asks for a single fix or sets no interval. Every fix has
 * errorCode 0.
 */
public class AMapLocationClient {

    private static final String DEFAULT_LATITUDE = "30.27";
    private static final String DEFAULT_LONGITUDE = "120.15";
    private static final String DEFAULT_ADDRESS = "Xihu District, Hangzhou, Zhejiang";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private AMapLocation lastKnownLocation;

    private final Runnable locateTask = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = readLocation();
            lastKnownLocation = location;
            if (!option.isOnceLocation() && option.getInterval() > 0) {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(locateTask);
        handler.post(locateTask);
    }

    public void stopLocation() {
        handler.removeCallbacks(locateTask);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * The last fix delivered by this client, or null before the first one.
     */
    public AMapLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    private AMapLocation readLocation() {
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(Double.parseDouble(System.getProperty("amap.latitude", DEFAULT_LATITUDE)));
        location.setLongitude(Double.parseDouble(System.getProperty("amap.longitude", DEFAULT_LONGITUDE)));
        if (option.isNeedAddress()) {
            location.setAddress(System.getProperty("amap.address", DEFAULT_ADDRESS));
        }
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
