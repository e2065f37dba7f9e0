/*
 * Reads the display metrics of a context's resources to give the screen height in pixels and to
 * convert dp and sp values to pixels.
 */
package com.aldelin.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕相关的公共方法
 */
public class ScreenUtils {

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int dpToPx(Context context, float dpValue) {
        float scale = getDisplayMetrics(context).density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 10 dp at density 2.75 is
        // 27.5 + 0.5 = 28 px.
        return Float.valueOf(dpValue * scale + 0.5f).intValue();
    }

    public static int spToPx(Context context, float spValue) {
        // Uses scaledDensity, which also reflects the user's font size setting.
        float scaledDensity = getDisplayMetrics(context).scaledDensity;
        return Float.valueOf(spValue * scaledDensity + 0.5f).intValue();
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return ResourceUtils.getResources(context).getDisplayMetrics();
    }
}
