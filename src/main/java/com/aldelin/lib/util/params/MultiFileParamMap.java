/*
 * Maps each key to a list of FileHolders in insertion order. getFileLists returns one File list
 * per key, index-aligned with getKeys. toString flattens everything into key=file pairs joined by
 * &, repeating the key once for each of its files.
 */
package com.aldelin.lib.util.params;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Several files per key, kept in insertion order; getKeys and getFileLists are parallel lists.
 */
public class MultiFileParamMap extends LinkedHashMap<String, List<FileHolder>> {

    public List<String> getKeys() {
        return new ArrayList<>(keySet());
    }

    public List<List<File>> getFileLists() {
        List<List<File>> fileLists = new ArrayList<>();
        for (List<FileHolder> holders : values()) {
            // A new inner list is made for every key, so a key with no holders still gets an empty
            // list and the indexes stay aligned.
            List<File> files = new ArrayList<>();
            for (FileHolder holder : holders) {
                files.add(holder.getFile());
            }
            fileLists.add(files);
        }
        return fileLists;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<FileHolder>> entry : entrySet()) {
            for (FileHolder holder : entry.getValue()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(holder.getFile());
                sb.append("&");
            }
        }
        String s = sb.toString();
        // The builder is still empty when every key maps to an empty list, which also gives "[]".
        // E.g. {a→[x, y]} gives "a=x&a=y".
        return s.isEmpty() ? "[]" : s.substring(0, s.length() - 1);
    }
}
