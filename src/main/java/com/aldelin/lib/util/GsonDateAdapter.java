/*
 * A Gson adapter for java.util.Date that reads several string layouts and writes one. Reading
 * tries each formatter in turn, then epoch milliseconds, and throws JsonSyntaxException if every
 * attempt fails. Writing always uses the yyyy-MM-dd HH:mm:ss layout. Each instance owns its
 * SimpleDateFormat objects, so parsing and writing are synchronized on the adapter. FACTORY hands
 * out a new adapter for the Date type.
 */
package com.aldelin.lib.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GsonDateAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only the exact raw type Date matches. Subclasses and every other type get null, so
            // Gson goes on to its other adapters.
            return type.getRawType() == Date.class ? (TypeAdapter<T>) new GsonDateAdapter() : null;
        }
    };

    private final DateFormat dateTimeFormat;
    private final DateFormat isoFormat;
    private final DateFormat minuteFormat;
    private final DateFormat dayFormat;
    private final DateFormat utcFormat;

    public GsonDateAdapter() {
        dateTimeFormat = new SimpleDateFormat(DateUtils.DATEFORMAT_YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
        minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        dayFormat = new SimpleDateFormat(DateUtils.DATEFORMAT_YYYY_MM_DD, Locale.CHINA);
        utcFormat = createUtcFormat();
    }

    /**
     * The quoted 'Z' is matched as literal text and no time zone is set, so these strings are read
     * in the default time zone.
     */
    private static DateFormat createUtcFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA);
    }

    @Override
    public Date read(JsonReader reader) throws IOException {
        return readDate(reader);
    }

    @Override
    public void write(JsonWriter writer, Date value) throws IOException {
        writeDate(writer, value);
    }

    public Date readDate(JsonReader reader) throws IOException {
        // A JSON null has to be consumed with nextNull; otherwise the reader stays on that token
        // and the next read fails.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return parseFlexible(reader.nextString());
    }

    /**
     * Tries the longest layout first. A string with only year, month and day fails the first three
     * patterns and matches dayFormat. A string of digits fails every pattern and becomes epoch
     * milliseconds.
     */
    private synchronized Date parseFlexible(String raw) {
        try {
            return dateTimeFormat.parse(raw);
        } catch (Exception ignored) {
            // Fall through to ISO and numeric parsers.
        }
        try {
            return isoFormat.parse(raw);
        } catch (ParseException ignored) {
            // Fall through to other parsers.
        }
        try {
            return minuteFormat.parse(raw);
        } catch (ParseException ignored) {
            // Fall through to other parsers.
        }
        try {
            return dayFormat.parse(raw);
        } catch (ParseException ignored) {
            // Fall through to other parsers.
        }
        try {
            return utcFormat.parse(raw);
        } catch (ParseException ignored) {
            // Fall through to other parsers.
        }
        try {
            return new Date(Long.parseLong(raw));
        } catch (NumberFormatException e) {
            // The raw text becomes the exception message, and the number format error is kept as
            // the cause.
            throw new JsonSyntaxException(raw, e);
        }
    }

    public synchronized void writeDate(JsonWriter writer, Date value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        // Values read in any layout are written in this one layout, so minutes-only or day-only
        // inputs come back out with zero seconds or midnight.
        writer.value(dateTimeFormat.format(value));
    }
}
