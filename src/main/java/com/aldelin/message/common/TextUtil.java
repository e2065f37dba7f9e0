/*
 * Counts null, empty or whitespace-only strings as blank, after trim().
 */
package com.aldelin.message.common;

public class TextUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
