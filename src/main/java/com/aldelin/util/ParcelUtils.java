/*
 * Writes nullable values into a parcel behind an int marker and reads them back. Reads must come
 * in the same order as the writes on the same parcel, because each read takes the next int and,
 * only when it is 1, the value after it. writeInt and readInt reuse the Integer pair, and
 * writeStringList reuses writeList.
 */
package com.aldelin.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes values that may be null into a parcel: each starts with an int, 1 when a value follows and
 * 0 for null, and is read back by the matching read. writeStringList writes the form readList
 * reads.
 */
public class ParcelUtils {

    private static final int EXIST = 1;
    private static final int NONE = 0;

    public static void writeString(Parcel dest, String value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            dest.writeString(value);
        }
    }

    public static String readString(Parcel in) {
        // Any marker other than 1 reads as null, and then nothing more is consumed.
        return in.readInt() == EXIST ? in.readString() : null;
    }

    public static void writeInteger(Parcel dest, Integer value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            dest.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel in) {
        return in.readInt() == EXIST ? in.readInt() : null;
    }

    /**
     * Like writeInteger; readInt reads a null back as 0.
     */
    public static void writeInt(Parcel dest, int value) {
        writeInteger(dest, value);
    }

    public static int readInt(Parcel in) {
        Integer value = readInteger(in);
        // A null written with writeInteger comes back as 0 here, so the two cannot be told apart.
        return value == null ? 0 : value;
    }

    public static void writeLong(Parcel dest, Long value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            dest.writeLong(value);
        }
    }

    public static Long readLong(Parcel in) {
        return in.readInt() == EXIST ? in.readLong() : null;
    }

    public static void writeParcelable(Parcel dest, Parcelable value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            // Parcel.writeParcelable puts the class name before the object, which readParcelable
            // needs to rebuild it.
            dest.writeParcelable(value, 0);
        }
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, Class<T> cls) {
        // cls only supplies the class loader; the class of the object read comes from the parcel.
        return in.readInt() == EXIST ? in.<T>readParcelable(cls.getClassLoader()) : null;
    }

    public static void writeList(Parcel dest, List<?> value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            dest.writeList(value);
        }
    }

    public static <T> List<T> readList(Parcel in, Class<T> cls) {
        if (in.readInt() != EXIST) {
            return null;
        }
        List<T> list = new ArrayList<>();
        // A fresh ArrayList is filled, and cls only supplies the class loader for its elements.
        in.readList(list, cls.getClassLoader());
        return list;
    }

    public static void writeStringList(Parcel dest, List<String> value) {
        writeList(dest, value);
    }

    public static void writeMap(Parcel dest, Map<?, ?> value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else {
            dest.writeInt(EXIST);
            dest.writeMap(value);
        }
    }

    public static Map readMap(Parcel in) {
        if (in.readInt() != EXIST) {
            return null;
        }
        HashMap map = new HashMap();
        // No class is passed in, so keys and values are loaded through this utility's own class
        // loader.
        in.readMap(map, ParcelUtils.class.getClassLoader());
        return map;
    }
}
