/*
 * Shows toasts from any thread by posting to a main-thread Handler and reusing one static Toast.
 * The first shown toast creates that Toast with its context and duration. Later calls only replace
 * its text and show it again, so the first call's context and duration stay in effect.
 */
package com.aldelin.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具
 */
@SuppressLint("ShowToast")
public class ToastUtils {
    private static Toast toast;

    /**
     * Bound to the main looper when the class loads, so posted work runs on the UI thread
     * whichever thread calls.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param message  提示内容
     * @param showLong 是否长时间显示
     */
    public static void showToast(String message, boolean showLong) {
        // Takes the context from AppContextHolder; when that is null, nothing is shown.
        Context context = AppContextHolder.getAppContext();
        showToastWithContext(context, message, showLong);
    }

    /**
     * @param context  需要指定context，可能是Application或Activity
     * @param message  提示内容
     * @param showLong 是否长时间显示
     */
    public static void showToastWithContext(final Context context, final String message, final boolean showLong) {
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reusing the Toast makes a new message replace the one on screen instead of
                // queuing behind it.
                if (toast == null) {
                    toast = Toast.makeText(context, message, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                } else {
                    toast.setText(message);
                }
                toast.show();
            }
        });
    }
}
