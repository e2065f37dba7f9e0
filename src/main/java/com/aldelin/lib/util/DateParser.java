/*
 * Parses a date string with a pattern the caller supplies, building a new formatter in the default
 * locale on each call and passing any ParseException up to the caller.
 */
package com.aldelin.lib.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateParser {

    private static final SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static Date parseDate(String sData, String aFormat) throws ParseException {
        // A fresh formatter on each call means no SimpleDateFormat is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(aFormat.toString());
        return simpleDateFormat.parse(sData.toString());
    }


}
