package com.aldelin.appcloud.voip.sdk.engine.binstack.json.module;

/**
 * A member of a channel as the join answer lists it: type 1 is a normal user and 2 an observer,
 * talktype 0 audio and 1 video.
 */
public class User {
    public String userId;
    public long type;
    public long talktype;
}
