/*
 * Parcelable record of one call session: call and inviter ids, media and engine type, start,
 * connect and end times, channel name, token, two extra strings and the participant profiles.
 * writeToParcel and the Parcel constructor must handle the twelve fields in the same order. The
 * participant list is nested as CallUserProfile parcelables and rebuilt through that class. Only
 * the channel name, token, participant list and media type have getters, so the other fields are
 * reachable only through parcelling.
 */
package com.aldelin.calllib;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldelin.calllib.CallTypes.CallEngineType;
import com.aldelin.calllib.CallTypes.CallMediaType;
import com.aldelin.util.ParcelUtils;

import java.util.List;

public class RongCallSession implements Parcelable {
    private String callId;
    private String inviterId;
    private CallMediaType mediaType;
    private CallEngineType engineType;
    private long startTime;
    private long connectTime;
    private long endTime;
    private String channelName;
    private String token;
    private String extra;
    private List<CallUserProfile> userProfiles;
    private String extraInfo;

    public String getChannelName() {
        return channelName;
    }

    public String getToken() {
        return token;
    }

    public List<CallUserProfile> getUserProfiles() {
        return userProfiles;
    }

    public CallMediaType getMediaType() {
        return mediaType;
    }

    public RongCallSession() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        ParcelUtils.writeString(dest, callId);
        ParcelUtils.writeString(dest, inviterId);
        // mediaType and engineType must be set before writing, since getValue is called on both
        // without a null check.
        ParcelUtils.writeInteger(dest, mediaType.getValue());
        ParcelUtils.writeInteger(dest, engineType.getValue());
        ParcelUtils.writeLong(dest, startTime);
        ParcelUtils.writeLong(dest, connectTime);
        ParcelUtils.writeLong(dest, endTime);
        ParcelUtils.writeString(dest, channelName);
        ParcelUtils.writeString(dest, token);
        ParcelUtils.writeString(dest, extra);
        // The list goes second to last, and the constructor restores its elements as
        // CallUserProfile, so it must hold only that type.
        ParcelUtils.writeList(dest, userProfiles);
        ParcelUtils.writeString(dest, extraInfo);

    }

    public RongCallSession(Parcel parcel) {
        this.callId = ParcelUtils.readString(parcel);
        this.inviterId = ParcelUtils.readString(parcel);
        this.mediaType = CallMediaType.fromValue(ParcelUtils.readInteger(parcel));
        // As with media type, an unknown engine code decodes to null.
        this.engineType = CallEngineType.fromValue(ParcelUtils.readInteger(parcel));
        this.startTime = ParcelUtils.readLong(parcel);
        this.connectTime = ParcelUtils.readLong(parcel);
        this.endTime = ParcelUtils.readLong(parcel);
        this.channelName = ParcelUtils.readString(parcel);
        this.token = ParcelUtils.readString(parcel);
        this.extra = ParcelUtils.readString(parcel);
        this.userProfiles = ParcelUtils.readList(parcel, CallUserProfile.class);
        this.extraInfo = ParcelUtils.readString(parcel);
    }

    public static final Creator<RongCallSession> CREATOR = new Creator<RongCallSession>() {
        @Override
        public RongCallSession createFromParcel(Parcel parcel) {
            return new RongCallSession(parcel);
        }

        @Override
        public RongCallSession[] newArray(int size) {
            return new RongCallSession[size];
        }
    };
}
