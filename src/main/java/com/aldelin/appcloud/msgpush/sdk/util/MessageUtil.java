/*
 * Reads the first varargs element of an event callback as text through toString, so any object
 * type is accepted.
 */
package com.aldelin.appcloud.msgpush.sdk.util;

public class MessageUtil {

    /**
     * 事件的第一个参数作为字符串（字符串本身，JSON 对象为其 JSON 文本）；没有参数时为 null
     */
    public static String getMessage(Object... args) {
        if (args == null || args.length == 0 || args[0] == null) {
            return null;
        }
        return args[0].toString();
    }
}
