/*
 * Turns a NotificationConfig into a posted system notification. notification creates the channel
 * on Android O and later, takes a fresh id from a process-wide counter, and sets sound and
 * vibration from the remind bits. It then attaches a PendingIntent built by targetIntent, which
 * opens a URL, a named activity or the app's launch page and copies JSON params into string
 * extras. The counter id is both the notification id and the PendingIntent request code, so each
 * notification keeps its own intent.
 */
package com.aldelin.appcloud.msgpush.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.aldelin.messagecenter.api.util.StringUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtil {

    /**
     * Values of targetType. 1 opens an activity by class name and 2 views a URL. Null or any other
     * value launches the app.
     */
    public static final int TARGET_ACTIVITY = 1;
    public static final int TARGET_URL = 2;

    /**
     * Bit flags for remindType that may be added together. Example: 1 + 2 = 3 asks for both sound
     * and vibration.
     */
    public static final int REMIND_SOUND = 1;
    public static final int REMIND_VIBRATE = 2;

    /**
     * Shared by every call. incrementAndGet keeps ids distinct across threads, and the first id in
     * a process is 1.
     */
    private static final AtomicInteger notifyId = new AtomicInteger();

    /**
     * 在 config.type 渠道下显示一条通知，tag 为事件类型；点击打开 targetType 指定的页面、网址或应用。
     */
    public static void notification(NotificationConfig config, String evenType) {
        Context context = config.context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and older versions ignore the builder's channel id.
        // The type string serves as both the channel id and its user-visible name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(config.type, config.type, NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = notifyId.incrementAndGet();
        // Example: remind 3 has both bits set, so the defaults become DEFAULT_SOUND |
        // DEFAULT_VIBRATE. Remind 2 gives only DEFAULT_VIBRATE.
        int remind = config.remindType == null ? 0 : config.remindType;
        // Using the notification id as the request code stops PendingIntents from overwriting each
        // other's extras through FLAG_UPDATE_CURRENT. Auto-cancel removes the notification once it
        // is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, config.type)
                .setSmallIcon(config.SmallIcon)
                .setContentTitle(config.title)
                .setContentText(config.body)
                .setAutoCancel(true)
                .setDefaults(((remind & REMIND_SOUND) != 0 ? Notification.DEFAULT_SOUND : 0)
                        | ((remind & REMIND_VIBRATE) != 0 ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(context, id, targetIntent(config),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Optional. Without it, the notification shows only the small icon.
        if (config.LargeIcon != null) {
            builder.setLargeIcon(config.LargeIcon);
        }
        // The event type is the tag, so a later cancel or update must pass this same tag and id
        // pair.
        manager.notify(evenType, id, builder.build());
    }

    private static Intent targetIntent(NotificationConfig config) {
        Context context = config.context;
        Intent intent;
        // The null check comes first because comparing an Integer to an int unboxes it, which
        // would throw on null.
        if (config.targetType != null && config.targetType == TARGET_URL) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.targetString));
        } else if (config.targetType != null && config.targetType == TARGET_ACTIVITY) {
            // The class name is resolved inside this app's package and must be the fully qualified
            // name of an activity.
            intent = new Intent().setClassName(context, config.targetString);
        } else {
            // Reached for a null targetType or any value other than 1 and 2.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // Example: {"id":7,"tab":"news"} adds the extras id="7" and tab="news". Every value,
        // including numbers and nested objects, becomes a String through String.valueOf.
        if (!StringUtil.isEmpty(config.targetParams)) {
            for (Map.Entry<String, Object> param : JSONObject.parseObject(config.targetParams).entrySet()) {
                intent.putExtra(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        // Needed because the system starts this intent from the notification, outside any
        // activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
