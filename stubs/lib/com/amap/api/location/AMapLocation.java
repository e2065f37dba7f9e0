// Stands in for AMap's location SDK, which needs a device location service: see AMapLocationClient.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix: coordinates from android.location.Location plus the address and the error code, 0 on
 * success.
 */
public class AMapLocation extends Location {

    private String address = "";
    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
