/*
 * Placeholder content that Message uses when the content class name is null or can't be loaded; it
 * parcels as a single int 0.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;

import com.aldelin.util.ParcelUtils;

public class UnknownMessage extends MessageContent {

    public UnknownMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeInt(dest, 0);
    }

    /**
     * Reads and discards the one int that writeToParcel writes, so the parcel position advances by
     * the same amount that was written.
     */
    public UnknownMessage(Parcel in) {
        ParcelUtils.readInt(in);
    }

    public static final Creator<UnknownMessage> CREATOR = new Creator<UnknownMessage>() {

        @Override
        public UnknownMessage createFromParcel(Parcel source) {
            return new UnknownMessage(source);
        }

        @Override
        public UnknownMessage[] newArray(int size) {
            return new UnknownMessage[size];
        }
    };
}
