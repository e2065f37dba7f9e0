// Stands in for AMap's location SDK, which needs a device location service: see AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
