/*
 * Formats and parses dates with SimpleDateFormat patterns in the China locale, building a new
 * formatter on every call. GsonDateAdapter reuses the two pattern constants. On empty or
 * unparsable input, parseDate falls back to the current time and parseDateOrNull returns null.
 */
package com.aldelin.lib.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private final static String TAG = "a";

    public static Date parseDate(String dateS, String format) {
        // The current time is returned both for an empty string and for a parse failure, so a
        // caller cannot tell bad input from "now".
        Date date = new Date();
        if (TextUtils.isEmpty(dateS)) {
            return date;
        }
        try {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.CHINA);
            date = simpleDateFormat.parse(dateS);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
            date = new Date();
        }
        return date;
    }

    public static String getCurrentDateTime() {
        return formatDateWithPattern(new Date(), DateUtils.DATEFORMAT_YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * 将日期转换为 年-月-日 格式
     */
    public static String formatDate(Date date) {
        return formatDateWithPattern(date, DateUtils.DATEFORMAT_YYYY_MM_DD);
    }





    public static String formatDateWithPattern(Date date, String pattern) {
        // A null date gives an empty string instead of throwing, so formatDate(null) returns "".
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
    public static String formatDateDefault(Date date){
        return DateUtils.formatDate(date);
    }
    /**
     * 年月日
     */
    public static final String DATEFORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * 年月日时分秒
     */
    public static final String DATEFORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * The pattern comes first and the date string second, the reverse of parseDate's argument
     * order.
     */
    public static Date parseDateOrNull(String format, String dateStr){
        if(!TextUtils.isEmpty(dateStr)){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format,Locale.CHINA);
            try {
                return simpleDateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
