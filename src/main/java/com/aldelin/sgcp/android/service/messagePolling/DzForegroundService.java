package com.aldelin.sgcp.android.service.messagePolling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the repeating alarm from AlarmScheduler. Each start makes sure the message poll loop
 * runs in this process and polls at once; the service then stops itself.
 */
public class DzForegroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MessagePollingHelper.start(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
