/*
 * Wraps an AMap location client as a process-wide singleton that reports repeated location fixes
 * with addresses. startLocation creates the client on first use and applies a fresh option set on
 * each call. The shared listener forwards each fix to the callback stored by
 * startLocationWithCallback. release stops and destroys the client and clears the singleton, so
 * the next getInstance builds a new helper.
 */
package com.aldelin.sgcp.util.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {

    private static LocationHelper instance;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption clientOption;
    private AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            double lat = aMapLocation.getLatitude();
            double lon = aMapLocation.getLongitude();
            String address = aMapLocation.getAddress();
            //定位失败时返回的错误码。
            int errorCode = aMapLocation.getErrorCode();
            //对应errorCode的错误详细信息。
            String errorMessage = aMapLocation.getErrorInfo();
            if (callback != null)
                if (errorCode == 0)
                    callback.onLocationSuccess(lat, lon, address);
                else
                    callback.onLocationError(errorCode, errorMessage);
        }
    };

    private LocationCallback callback;

    private LocationHelper() {}

    /**
     * Creates the helper lazily under the class lock; after release, a new one is created here.
     */
    public static LocationHelper getInstance() {
        synchronized (LocationHelper.class) {
            if (instance == null) instance = new LocationHelper();
        }
        return instance;
    }

    public AMapLocationClient getLocationClient() {
        return locationClient;
    }

    /**
     * A plain call keeps whatever callback was stored earlier; an existing client is reused with
     * the new interval.
     */
    public void startLocation(Context context, long interval) {  //每隔一段时间去定位一下
        if (locationClient == null)
            locationClient = new AMapLocationClient(context);
        clientOption = createOption(interval);
        locationClient.setLocationOption(clientOption);  // 设置定位参数
        locationClient.setLocationListener(locationListener); // 设置定位监听
        locationClient.startLocation();  // 启动定位
    }

    public void startLocationWithCallback(Context context, long interval, LocationCallback callback) {
        this.callback = callback;
        startLocation(context, interval);
    }

    /**
     * Selects high-accuracy mode with device sensors off and requests addresses. Fixes repeat
     * every interval rather than once, with Wi-Fi scanning and cached locations allowed.
     */
    private AMapLocationClientOption createOption(final long interval) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        if ("internet".equals("internet")) {
            option.setSensorEnable(false);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            option.setSensorEnable(true);
        }
        option.setNeedAddress(true);
        option.setInterval(interval);
        option.setOnceLocation(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(true);  // 是否缓存GPS信息
        return option;
    }

    public void stopLocation() {  // 停止定位
        if(locationClient != null)
            locationClient.stopLocation();
    }

    /**
     * Clears the listener and client on this object and drops the singleton, so getInstance
     * returns a fresh helper afterwards.
     */
    public void release() {
        stopLocation();
        locationListener = null;
        if(locationClient != null)
            locationClient.onDestroy();
        locationClient = null;
        instance = null;
    }

}
