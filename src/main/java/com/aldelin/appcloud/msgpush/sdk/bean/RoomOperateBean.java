/*
 * Notice naming a room and a user, parsed from JSON by toRoomOperateBean. Malformed text gives
 * null instead of an exception, so callers must check the result.
 */
package com.aldelin.appcloud.msgpush.sdk.bean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 加入（joined）或离开（leaved）房间的通知
 */
public class RoomOperateBean {

    private String room;

    private String userId;

    public static RoomOperateBean toRoomOperateBean(String json) {
        try {
            // Gson also returns null for null or empty input, so a null result does not always
            // mean malformed JSON.
            return new Gson().fromJson(json, RoomOperateBean.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String getRoom() {
        return room;
    }

    public String getUserId() {
        return userId;
    }
}
