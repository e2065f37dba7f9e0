package com.aldelin.appcloud.voip.sdk;

import android.content.Context;

import java.util.List;

/**
 * The call SDK as a host app uses it, once the push SDK is connected and logged in.
 */
public interface IVoipManager {

    void init(Context context, VoipConfig voipConfig) throws Exception;

    boolean isConnect();

    boolean isLogined();

    void connectManyPeopleRoom(String roomCode, boolean useCamera, boolean isObserver);

    void connectManyPeopleRoom(String roomCode, List<String> userNameList, boolean useCamera, boolean isObserver);

    void inviteConnectRoom(String roomCode, List<String> userNameList, boolean useCamera, boolean isObserver);

    void inviteConnectAudio(String userName, boolean isVertical);

    void inviteConnectVideo(String userName, boolean isVertical);

    void close();

    void forceClose();

    String getUserName();
}
