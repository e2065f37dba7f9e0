package com.aldelin.lib.util;

import android.content.Context;

/**
 * Holds one static Context that other utilities, such as ToastUtils, read through getAppContext.
 */
public class AppContextHolder {
    private static Context appContext;
    public static Context getAppContext(){
        return appContext;
    }
}
