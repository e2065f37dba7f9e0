/*
 * Maps a key to several string values in insertion order; toString writes one key=value pair per
 * value, joined by &, and repeats the key for each value.
 */
package com.aldelin.lib.util.params;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters whose key carries several string values, kept in insertion order.
 */
public class SameKeyParamMap extends LinkedHashMap<String, List<String>> {

    public List<String> getKeys() {
        return new ArrayList<>(keySet());
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : entrySet()) {
            for (String value : entry.getValue()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(value);
                sb.append("&");
            }
        }
        String s = sb.toString();
        // E.g. {id→[1, 2], k→[]} gives "id=1&id=2", since a key with no values writes nothing; if
        // every list is empty the result is "[]", as for an empty map.
        return s.isEmpty() ? "[]" : s.substring(0, s.length() - 1);
    }
}
