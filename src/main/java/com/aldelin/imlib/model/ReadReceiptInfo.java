/*
 * Read-receipt state for a message: read and delivered flags plus a map of per-user times. It is
 * parcelled as two ints and then the map, and the Parcel constructor reads them back in that same
 * order.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldelin.util.ParcelUtils;

import java.util.HashMap;

public class ReadReceiptInfo implements Parcelable {
    private boolean isRead;
    private boolean isDelivered;
    /**
     * Starts empty, but the Parcel constructor replaces it with whatever readMap returns.
     */
    private HashMap<String, Long> userReadTimes = new HashMap();


    public ReadReceiptInfo() {

    }

    public ReadReceiptInfo(Parcel in) {
        // Only 1 reads as true; writeToParcel writes 1 or 0, and any other value becomes false.
        setRead(ParcelUtils.readInt(in) == 1 ? true : false);
        setDelivered(ParcelUtils.readInt(in) == 1 ? true : false);
        setUserReadTimes((HashMap<String, Long>) ParcelUtils.readMap(in));
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    public void setUserReadTimes(HashMap<String, Long> userReadTimes) {
        this.userReadTimes = userReadTimes;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeInt(dest, isRead ? 1 : 0);
        ParcelUtils.writeInt(dest, isDelivered ? 1 : 0);
        ParcelUtils.writeMap(dest, userReadTimes);
    }

    public static final Creator<ReadReceiptInfo> CREATOR = new Creator<ReadReceiptInfo>() {

        @Override
        public ReadReceiptInfo createFromParcel(Parcel source) {
            return new ReadReceiptInfo(source);
        }

        @Override
        public ReadReceiptInfo[] newArray(int size) {
            return new ReadReceiptInfo[size];
        }
    };
}
