/*
 * Parcelable holder for one call participant's id, name, media type and call state. writeToParcel
 * and the Parcel constructor handle the four fields in the same fixed order, with the enums
 * carried as their CallTypes integer codes. CREATOR rebuilds instances through that constructor.
 */
package com.aldelin.calllib;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldelin.calllib.CallTypes.CallMediaType;
import com.aldelin.calllib.CallTypes.CallState;
import com.aldelin.util.ParcelUtils;

public class CallUserProfile implements Parcelable {

    private String userId;
    private String userName;
    private CallMediaType mediaType;
    private CallState callState;

    public CallUserProfile() {
    }

    public String getUserId() {
        return userId;
    }

    public CallState getCallState() {
        return callState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        ParcelUtils.writeString(dest, userId);
        ParcelUtils.writeString(dest, userName);
        // mediaType and callState must be non-null here, because getValue is called on them
        // without a check.
        ParcelUtils.writeInteger(dest, mediaType.getValue());
        ParcelUtils.writeInteger(dest, callState.getValue());
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone misaligns every
     * field after the change.
     */
    public CallUserProfile(Parcel parcel) {
        this.userId = ParcelUtils.readString(parcel);
        this.userName = ParcelUtils.readString(parcel);
        // An unrecognised code yields a null media type or call state.
        this.mediaType = CallMediaType.fromValue(ParcelUtils.readInteger(parcel));
        this.callState = CallState.fromValue(ParcelUtils.readInteger(parcel));
    }

    public static final Creator<CallUserProfile> CREATOR = new Creator<CallUserProfile>() {
        @Override
        public CallUserProfile createFromParcel(Parcel parcel) {
            return new CallUserProfile(parcel);
        }

        @Override
        public CallUserProfile[] newArray(int size) {
            return new CallUserProfile[size];
        }
    };
}
