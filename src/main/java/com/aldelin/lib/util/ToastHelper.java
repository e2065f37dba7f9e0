package com.aldelin.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 公共方法提供页面提示信息功能。
 */
public class ToastHelper {
    /**
     * 弹出Toast
     *
     * @param context  上下文
     * @param resId    resource id
     * @param isLonger 是否长时间显示
     */
    public static void showToastRes(Context context, int resId, boolean isLonger) {
        // Null context is ignored here, but showToastText has no such check.
        if (context == null) {
            return;
        }
        if (isLonger) {
            showLongRes(context, resId);
        } else {
            showShortRes(context, resId);
        }
    }

    /**
     * 弹出Toast
     *
     * @param context  上下文
     * @param text     文本内容
     * @param isLonger 是否长时间显示
     */
    public static void showToastText(Context context, CharSequence text, boolean isLonger) {
        // isLonger selects LENGTH_LONG, otherwise LENGTH_SHORT.
        if (isLonger) {
            showDefaultText(context, text);
        } else {
            showShortText(context, text);
        }
    }

    /**
     * 弹出Toast
     *
     * @param context 上下文
     * @param resId   resId
     */
    private static void showShortRes(Context context, int resId) {
        showToastWithDuration(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * 弹出Toast
     *
     * @param context 上下文
     * @param text    文本内容
     */
    private static void showShortText(Context context, CharSequence text) {
        showTextWithDuration(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 弹出Toast
     *
     * @param context 上下文
     * @param resId   resId
     */
    private static void showLongRes(Context context, int resId) {
        showToastWithDuration(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * 弹出Toast
     *
     * @param context 上下文
     * @param text    文本内容
     */
    private static void showDefaultText(Context context, CharSequence text) {
        showTextWithDuration(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 弹出Toast
     *
     * @param context  上下文
     * @param resId    resource id
     * @param duration 显示时间
     */
    private static void showToastWithDuration(Context context, int resId, int duration) {
        // Off the main thread, the toast is posted to the main looper and the caller goes on.
        if (ThreadUtils.isMainThread()) {
            Toast.makeText(context, ResourceUtils.getString(context, resId), duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, ResourceUtils.getString(context, resId), duration).show());
        }
    }

    /**
     * 弹出Toast
     *
     * @param context  上下文
     * @param text     文本内容
     * @param duration 显示时间
     */
    private static void showTextWithDuration(Context context, CharSequence text, int duration) {
        // Same threading rules as showToastWithDuration.
        if (ThreadUtils.isMainThread()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
        }
    }

}
