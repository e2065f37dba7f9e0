package com.aldelin.appcloud.voip.sdk.engine.binstack.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the call engine keeps between runs (its device id, the server's configuration), in the
 * shared preferences "voip_session". init must run before getInstance.
 */
public class VoipSessionManager {

    private static VoipSessionManager instance;

    private final SharedPreferences preferences;

    private VoipSessionManager(Context context) {
        preferences = context.getSharedPreferences("voip_session", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new VoipSessionManager(context.getApplicationContext());
    }

    public static VoipSessionManager getInstance() {
        return instance;
    }

    /**
     * An absent key reads as "".
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
