// Stands in for OkGo's SharedPreferences cookie store (OkGo is not served by any registry); a
// plain stand-in: the in-memory store, written through to a preferences file and read back
// when created.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SPCookieStore extends MemoryCookieStore {
    private final SharedPreferences preferences;

    public SPCookieStore(Context context) {
        this(context, "okgo_cookie");
    }

    protected SPCookieStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> newCookies) {
        super.saveCookie(url, newCookies);
        // This stub clears the file and rewrites every stored cookie on each save, whereas OkGo
        // writes only the host's cookie list and the cookies being saved.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
            editor.putString(entry.getKey(), encode(entry.getValue()));
        }
        editor.apply();
    }

    private static String encode(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.name());
            json.put("value", cookie.value());
            json.put("expiresAt", cookie.expiresAt());
            json.put("persistent", cookie.persistent());
            json.put("domain", cookie.domain());
            json.put("hostOnly", cookie.hostOnly());
            json.put("path", cookie.path());
            json.put("secure", cookie.secure());
            json.put("httpOnly", cookie.httpOnly());
        } catch (Exception e) {
            return "{}";
        }
        return json.toString();
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Cookie.Builder builder = new Cookie.Builder()
                    .name(json.getString("name"))
                    .value(json.getString("value"))
                    .path(json.getString("path"));
            if (json.getBoolean("persistent")) {
                builder.expiresAt(json.getLong("expiresAt"));
            }
            if (json.getBoolean("hostOnly")) {
                builder.hostOnlyDomain(json.getString("domain"));
            } else {
                builder.domain(json.getString("domain"));
            }
            if (json.getBoolean("secure")) {
                builder.secure();
            }
            if (json.getBoolean("httpOnly")) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }
}
