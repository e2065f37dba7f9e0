/*
 * Downloads an image over HTTP with 10-second connect and read limits, decodes it, and scales it
 * to the platform's notification large-icon size. An IOException, or data that does not decode as
 * an image, yields null instead of an exception.
 */
package com.aldelin.appcloud.msgpush.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IconUtil {

    private static final int TIMEOUT = 10000;

    /**
     * 下载图片并缩放成通知栏大图标的尺寸；取不到时为 null
     */
    public static Bitmap getIcon(String path, Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for bytes that are not an image rather than throwing,
                // hence this check.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                Resources resources = context.getResources();
                // Stretched to exactly the system width and height with filtering, so an image
                // whose aspect ratio differs from those dimensions is distorted, not cropped.
                return Bitmap.createScaledBitmap(bitmap,
                        resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
