/*
 * Maps each parameter key to one FileHolder in insertion order, as LinkedHashMap keeps it. The
 * keys and the files are returned as two lists whose indexes line up. toString writes key=file
 * pairs joined by &.
 */
package com.aldelin.lib.util.params;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One file per key, kept in insertion order; getKeys and getFiles are parallel lists.
 */
public class FileParamMap extends LinkedHashMap<String, FileHolder> {

    public List<String> getKeys() {
        return new ArrayList<>(keySet());
    }

    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        // values() follows the same order as keySet(), which keeps getFiles index-aligned with
        // getKeys.
        for (FileHolder holder : values()) {
            files.add(holder.getFile());
        }
        return files;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, FileHolder> entry : entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue().getFile());
            sb.append("&");
        }
        String s = sb.toString();
        // Drops the trailing &; e.g. {a→x.png, b→y.png} gives "a=x.png&b=y.png".
        return s.substring(0, s.length() - 1);
    }
}
