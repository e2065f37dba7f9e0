/*
 * User identity made of an id, a display name and a portrait Uri. It is parcelled in that order,
 * and the Parcel constructor reads it back in the same order. The getter rejects a missing id.
 */
package com.aldelin.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldelin.util.ParcelUtils;

public class UserInfo implements Parcelable {
    private String userId;
    private String userName;
    private Uri portrait;

    public UserInfo(Parcel in) {
        setUserId(ParcelUtils.readString(in));
        setUserName(ParcelUtils.readString(in));
        setPortrait(ParcelUtils.readParcelable(in, Uri.class));
    }

    /**
     * Throws NullPointerException for a null or empty id instead of returning it.
     */
    public String getUserId() {
        if (TextUtils.isEmpty(userId)) {
            throw new NullPointerException("userId  is null");
        } else {
            return userId;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Uri getPortrait() {
        return portrait;
    }

    public void setPortrait(Uri portrait) {
        this.portrait = portrait;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, getUserId());
        ParcelUtils.writeString(dest, getUserName());
        ParcelUtils.writeParcelable(dest, getPortrait());
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

}
