/*
 * A process-wide singleton around one private SharedPreferences file that stores and reads string
 * settings. getInstance creates it under a class lock on the first call, and later calls ignore
 * their context. setString commits synchronously and returns the value, and getString returns an
 * empty string for an unset key.
 */
package com.aldelin.voip.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    private static SharedPreferences preferences;

    private static SettingsStore instance;

    public static SettingsStore getInstance(Context context) {
        synchronized (SettingsStore.class) {
            if (instance == null) {
                instance = new SettingsStore(context);
            }
        }
        return instance;
    }

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences("SETTIING_OPTIONS", Context.MODE_PRIVATE);
    }

    public String setString(String key, String value) {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(key, value);
        ed.commit();
        return value;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

}
