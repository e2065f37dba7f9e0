/*
 * Parcelable description of a mention in a message: whether everyone or a listed subset is
 * mentioned, the mentioned user ids, and a content string. The Parcel constructor reads the type
 * code, the id list and the content in the order writeToParcel writes them. MentionedType decodes
 * the code and defaults to ALL when the code is unknown.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldelin.util.ParcelUtils;

import java.util.List;

public class MentionedInfo implements Parcelable {
    private MentionedType mentionedType;          //1:@所有人  2:@部分人
    private List<String> userIdList;    //需要@人的用户列表
    private String content;


    public MentionedInfo() {
    }
    public MentionedInfo(Parcel in) {
        // Unknown type codes read back as ALL; 0 and 3 both give ALL.
        setMentionedType(MentionedType.fromValue(ParcelUtils.readInteger(in)));
        // Read back as a list of String to match writeStringList on the writing side.
        setUserIdList(ParcelUtils.readList(in, String.class));
        setContent(ParcelUtils.readString(in));
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mentionedType must be set before writing, since getValue is called on it directly.
        ParcelUtils.writeInteger(dest, getMentionedType().getValue());
        ParcelUtils.writeStringList(dest, getUserIdList());
        ParcelUtils.writeString(dest, getContent());

    }

    public MentionedType getMentionedType() {
        return mentionedType;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }

    public String getContent() {
        return content;
    }

    public void setMentionedType(MentionedType mentionedType) {
        this.mentionedType = mentionedType;
    }

    public void setUserIdList(List<String> userIdList) {
        this.userIdList = userIdList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MentionedInfo> CREATOR = new Creator<MentionedInfo>() {
        @Override
        public MentionedInfo createFromParcel(Parcel in) {

            return new MentionedInfo(in);
        }

        @Override
        public MentionedInfo[] newArray(int size) {

            return new MentionedInfo[size];
        }
    };

    public enum MentionedType {
        ALL(1),          //1:@所有人  2:@部分人
        PART(2);

        private int value;

        MentionedType(int value) {
            this.value = value;

        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 1 and 2 give ALL and PART; any other code returns ALL instead of null.
         */
        public static MentionedType fromValue(int value) {
            for (MentionedType type : MentionedType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return ALL;
        }
    };
}
