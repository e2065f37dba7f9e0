/*
 * Each start command restarts LocationHelper with the interval from readInterval and with this
 * service as the callback. Successful fixes go to AppHelper.saveLocationInfo, errors are ignored,
 * and onDestroy stops the updates. START_STICKY lets the system restart the service with a null
 * intent, which readInterval handles.
 */
package com.aldelin.sgcp.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.location.LocationCallback;
import com.aldelin.sgcp.util.location.LocationHelper;

/**
 * Keeps the "location_info" preferences (longitude, latitude, address) filled with the latest
 * fix from LocationHelper. The "intervalTime" extra is in seconds; without a usable value the
 * interval is CommonVariable.delayTime ms.
 */
public class LocationService extends Service implements LocationCallback {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationHelper.getInstance().startLocationWithCallback(this, readInterval(intent), this);
		return START_STICKY;
	}

	private long readInterval(Intent intent) {
		String intervalTime = intent == null ? null : intent.getStringExtra("intervalTime");
		if (!TextUtils.isEmpty(intervalTime)) {
			try {
				// The value is trimmed before parsing: "30 " gives 30000 ms, while "0", "-5" or
				// "abc" fall back to the default.
				long seconds = Long.parseLong(intervalTime.trim());
				if (seconds > 0) {
					return seconds * 1000;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return CommonVariable.delayTime;
	}

	@Override
	public void onLocationSuccess(double lat, double lon, String address) {
		// Longitude is passed before latitude, the reverse of the callback's order.
		AppHelper.saveLocationInfo(this, String.valueOf(lon), String.valueOf(lat),
				address == null ? "" : address);
	}

	@Override
	public void onLocationError(int errorCode, String errorMessage) {
	}

	@Override
	public void onDestroy() {
		LocationHelper.getInstance().stopLocation();
		super.onDestroy();
	}
}
