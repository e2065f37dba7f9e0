/*
 * Thin wrappers that read resources, assets, dimensions, strings, colors and drawables from a
 * Context. Drawables and colors go through ContextCompat so the same calls work on older API
 * levels.
 */
package com.aldelin.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ResourceUtils {

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static AssetManager getAssets(Context context){
        return getResources(context).getAssets();
    }

    /**
     * Returns the dimension converted to pixels and rounded to a whole size.
     */
    public static int getDimensionPixelSize(Context context, int resId) {
        return ResourceUtils.getResources(context).getDimensionPixelSize(resId);
    }

    public static Drawable getDrawable(Context context,int resId){
        return ContextCompat.getDrawable(context, resId);
    }

    public static String getString(Context context,int resId){
        return ResourceUtils.getResources(context).getString(resId);
    }
    public static int getColor(Context context,int resId){
        return ContextCompat.getColor(context, resId);
    }
    public static void setBackground(View v, Drawable drawable) {
        if(v != null) {
            // View.setBackground exists only from API 16, so earlier levels use
            // setBackgroundDrawable. A null view is ignored.
            if(Build.VERSION.SDK_INT >= 16) {
                v.setBackground(drawable);
            } else {
                v.setBackgroundDrawable(drawable);
            }

        }
    }
}
