// Stands in for OkGo's in-memory cookie store (OkGo is not served by any registry); a plain
// stand-in: cookies by name, domain and path; expired ones are dropped when loaded.
package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore implements CookieStore {
    /**
     * Cookies from every host share one map keyed by name, domain and path, and loadCookie picks
     * them with Cookie.matches; OkGo groups them by request host instead.
     */
    protected final Map<String, Cookie> cookies = new LinkedHashMap<>();

    protected static String keyOf(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                cookies.remove(keyOf(cookie));
            } else {
                cookies.put(keyOf(cookie), cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Iterator<Cookie> it = cookies.values().iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getAllCookie() {
        return new ArrayList<>(cookies.values());
    }
}
