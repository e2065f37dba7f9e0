/*
 * Parcelable carrier for a call's id, title, URL, remark, extra text, priority and flags. The only
 * constructor reads all seven values from a Parcel, so instances come from CREATOR and can then be
 * changed with the setters. writeToParcel emits the same seven values through the getters in the
 * same order. The zero initialisers on priority and flags are always overwritten by that
 * constructor.
 */
package com.aldelin.imlib.model;

import android.os.Parcel;

import com.aldelin.util.ParcelUtils;

public class CallDataParcelable implements android.os.Parcelable {
    private String callId;
    private String callTitle;
    private String callUrl;
    private String callRemark;
    private String callExtra;
    private int priority = 0;
    private int flags = 0;


    /**
     * Values pass through the setters rather than straight into the fields, so any logic later put
     * in a setter also applies to unparcelled data; the read order must match writeToParcel.
     */
    public CallDataParcelable(Parcel in) {
        setCallId(ParcelUtils.readString(in));
        setCallTitle(ParcelUtils.readString(in));
        setCallUrl(ParcelUtils.readString(in));
        setCallRemark(ParcelUtils.readString(in));
        setCallExtra(ParcelUtils.readString(in));
        setPriority(ParcelUtils.readInteger(in));
        setFlags(ParcelUtils.readInteger(in));

    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallTitle() {
        return callTitle;
    }

    public void setCallTitle(String callTitle) {
        this.callTitle = callTitle;
    }

    public String getCallUrl() {
        return callUrl;
    }

    public void setCallUrl(String callUrl) {
        this.callUrl = callUrl;
    }

    public String getCallRemark() {
        return callRemark;
    }

    public void setCallRemark(String callRemark) {
        this.callRemark = callRemark;
    }

    public String getCallExtra() {
        return callExtra;
    }

    public void setCallExtra(String callExtra) {
        this.callExtra = callExtra;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }


    /**
     * 描述了包含在 Parcelable 对象排列信息中的特殊对象的类型。
     *
     * @return 一个标志位，表明Parcelable对象特殊对象类型集合的排列。
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 将对象写入Parcel序列化的一个类中
     *
     * @param dest 放置flattened数据
     * @param flags 指定对象如何被写入
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, getCallId());
        ParcelUtils.writeString(dest, getCallTitle());
        ParcelUtils.writeString(dest, getCallUrl());
        ParcelUtils.writeString(dest, getCallRemark());
        ParcelUtils.writeString(dest, getCallExtra());
        ParcelUtils.writeInteger(dest, getPriority());
        // getFlags() reads the field; the method parameter named flags is a separate value and is
        // not what gets written.
        ParcelUtils.writeInteger(dest, getFlags());
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds the object from a Parcel.
     */
    public static final Creator<CallDataParcelable> CREATOR = new Creator<CallDataParcelable>() {
        @Override
        public CallDataParcelable createFromParcel(Parcel in) {

            return new CallDataParcelable(in);
        }

        @Override
        public CallDataParcelable[] newArray(int size) {

            return new CallDataParcelable[size];
        }
    };
}
