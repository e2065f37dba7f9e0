/*
 * Reports whether the user allows this app's notifications, using the compat manager so one call
 * works across API levels.
 */
package com.aldelin.appcloud.msgpush.sdk.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class PermissionPageUtils {

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
