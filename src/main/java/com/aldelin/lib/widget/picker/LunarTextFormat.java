/*
 * Static helpers that turn numbers into Chinese lunar-calendar text. The picker uses them for
 * year, month and day labels. They keep no state, and each one indexes fixed tables.
 */
package com.aldelin.lib.widget.picker;

/**
 * 农历文字：年份逐位写作汉字（2024 -> 二〇二四），月份写作 正、二 … 冬、腊，日写作 初一 … 三十。
 */
public class LunarTextFormat {

    /**
     * Indexed by digit value. Digit 0 is reached only through years, since formatDay handles
     * multiples of ten separately.
     */
    private static final String[] DIGITS = {"〇", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};

    public static String formatYear(int year) {
        StringBuilder builder = new StringBuilder();
        // Each character must be a decimal digit, so the year must be non-negative.
        for (char c : String.valueOf(year).toCharArray()) {
            builder.append(DIGITS[c - '0']);
        }
        return builder.toString();
    }

    /** month 为 1..12 */
    public static String formatMonth(int month) {
        return MONTHS[month - 1];
    }

    /** day 为 1..30 */
    public static String formatDay(int day) {
        // Multiples of ten get fixed texts because the tens-plus-unit rule would end them in 〇.
        // Other days work like this: 15 → DAY_TENS[1] + DIGITS[5] = 十五, 21 → 廿一.
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10];
    }
}
