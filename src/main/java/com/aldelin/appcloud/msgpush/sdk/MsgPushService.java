/*
 * Android service that asks the push manager singleton to reconnect on every start, is restarted
 * by the system after being killed (START_STICKY), and allows no binding.
 */
package com.aldelin.appcloud.msgpush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保持推送连接：每次启动时，若已初始化而连接已断开，就重连。
 */
public class MsgPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MsgPushManager.getInstance().reconnect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
