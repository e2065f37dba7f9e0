/*
 * Receives the coordinates and address of a location fix, or its error code and message.
 */
package com.aldelin.sgcp.util.location;

public interface LocationCallback {
    
    public void onLocationSuccess(final double lat, final double lon, final String address);
    
    public void onLocationError(final int errorCode, final String errorMessage);

}
