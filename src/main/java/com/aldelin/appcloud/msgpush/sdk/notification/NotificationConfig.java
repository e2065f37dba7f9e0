/*
 * Mutable set of public fields passed to NotificationUtil. isReady checks only the three required
 * fields, treating an empty channel type or a zero icon id as missing. Every other field is
 * nullable and optional.
 */
package com.aldelin.appcloud.msgpush.sdk.notification;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 通知栏的参数：context、type（通知渠道）、SmallIcon 必须设置，其余来自推送的 PushNotifyRequestBean。
 */
public class NotificationConfig {

    public Context context;

    public String type;

    public int SmallIcon;

    public Bitmap LargeIcon;

    public String title;

    public String body;

    public Integer targetType;

    public String targetString;

    public String targetParams;

    public Integer remindType;

    public boolean isReady() {
        return context != null && type != null && type.length() > 0 && SmallIcon != 0;
    }
}
