package com.aldelin.sgcp.android.service.messagePolling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Repeating RTC_WAKEUP alarms that start a service. One alarm per service class: the pending
 * intents of setRepeatingAlarm and cancelAlarm for the same class match.
 */
public class AlarmScheduler {

	/**
	 * The first start is due at once, then every intervalSeconds. The system may stretch short
	 * periods (inexact repeating alarms).
	 */
	public static void setRepeatingAlarm(Context context, int intervalSeconds, Class<?> serviceClass) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				intervalSeconds * 1000L, buildIntent(context, serviceClass));
	}

	public static void cancelAlarm(Context context, Class<?> serviceClass) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(buildIntent(context, serviceClass));
	}

	private static PendingIntent buildIntent(Context context, Class<?> serviceClass) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getService(context, 0, new Intent(context, serviceClass), flags);
	}
}
