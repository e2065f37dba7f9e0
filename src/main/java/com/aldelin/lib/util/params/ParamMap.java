/*
 * String-to-String parameter map that can serialize itself as a query-style string "k1=v1&k2=v2".
 * Insertions and removals go through putTracked/removeTracked. When the ordered flag is set, these
 * also maintain the keys list, which getKeys and toString then use in place of the hash map's own
 * iteration order. The typed put helpers turn numbers and booleans into text with String.valueOf
 * before storing them.
 */
package com.aldelin.lib.util.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParamMap extends HashMap {
    /**
     * Insertion-order record of keys. It is kept by trackKey/untrackKey and read only while
     * ordered is true or through putAll.
     */
    private List<String> keys = new ArrayList<>();
    private boolean ordered;

    @Override
    public Object put(Object key, Object value) {
        // Keys and values must be Strings. Any other type fails the cast with a ClassCastException
        // before anything is stored.
        return putTracked((String) key, (String) value);
    }

    @Override
    public Object remove(Object key) {
        return removeTracked(key);
    }

    public List<String> getKeys() {
        // An empty map yields null rather than an empty list, so callers must check for it.
        if (isEmpty()) {
            return null;
        }
        List<String> keyList = new ArrayList<>();
        for (Entry<String, String> entry : (Set<Entry<String, String>>) entrySet()) {
            keyList.add(entry.getKey());
        }
        // The tracked order is returned only when its size matches the map. For example, 3 entries
        // with 2 tracked keys falls back to the hash order.
        if (ordered && keys.size() > 0 && keys.size() == keyList.size()) {
            return keys;
        } else {
            return keyList;
        }
    }

    public String putTracked(String key, String value) {
        if (ordered) {
            trackKey(key);
        }
        return (String) super.put(key, value);
    }

    public String putInt(String key, int value) {
        return putTracked(key, String.valueOf(value));
    }

    public String putLong(String key, long value) {
        return putTracked(key, String.valueOf(value));
    }

    public String putBoolean(String key, boolean value) {
        return putTracked(key, String.valueOf(value));
    }

    public String putFloat(String key, float value) {
        return putTracked(key, String.valueOf(value));
    }

    public String putDouble(String key, double value) {
        return putTracked(key, String.valueOf(value));
    }

    private void trackKey(String key) {
        // Removing before appending moves a re-put key to the end. For example, [a, b] followed by
        // put(a) becomes [b, a].
        if (keys.contains(key)) {
            keys.remove(key);
        }
        keys.add(key);
    }

    @Override
    public void putAll(Map map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        Set<Entry> set = map.entrySet();
        // Each incoming key is recorded in the map's iteration order before the entries are copied
        // in.
        for (Entry entry : set) {
            //把entry的key全放到keys中
            trackKey((String) entry.getKey());
        }
        super.putAll(map);
    }

    public String removeTracked(Object key) {
        if (ordered) {
            untrackKey((String) key);
        }
        return (String) super.remove(key);
    }

    private void untrackKey(String key) {
        if (keys.contains(key)) {
            keys.remove(key);
        }
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (ordered) {
            untrackKey((String) key);
        }
        return super.remove(key, value);
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            // An empty map prints as "[]" instead of an empty query string.
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        if (ordered) {
            for (String key : keys) {
                sb.append(key);
                sb.append("=");
                sb.append((String) get(key));
                sb.append("&");
            }
            String s = sb.toString();
            // Drops the trailing "&", so {a=1, b=2} becomes "a=1&b=2".
            return s.substring(0, s.length() - 1);
        } else {
            for (Entry<String, String> entry : (Set<Entry<String, String>>) entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }
            String s = sb.toString();
            return s.substring(0, s.length() - 1);
        }
    }
}
