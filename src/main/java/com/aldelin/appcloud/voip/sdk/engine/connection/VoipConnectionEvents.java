package com.aldelin.appcloud.voip.sdk.engine.connection;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * voip链接建立过程中的回调
 */

public interface VoipConnectionEvents {
    /**
     * 连接成功的时候回调
     * @param userID 用户ID
     */
    void onIceConnected(String userID);

    /**
     * ICE断开连接的时候回调
     * @param userID 用户ID
     */
    void onIceDisconnected(String userID);

    /**
     * 连接关闭的时候回调
     * @param userID 用户ID
     */
    void onVoipConnectionClosed(String userID);

    /**
     * 连接出现错误的时候回调
     * @param userID 用户ID
     * @param errorMessage 错误信息
     */
    void onVoipConnectionError(String userID,String errorMessage);

    /**
     * SDP ready
     * @param userID 用户ID
     * @param sdp sdp信息
     */
    void onLocalDescription(String userID,SessionDescription sdp);

    /**
     * ice 候选已经就绪
     * @param userID 用户ID
     * @param candidate ice候选
     */
    void onIceCandidate(String userID,IceCandidate candidate);

    /**
     * 删除候选
     * @param userID 用户ID
     * @param candidates ice候选
     */
    void onIceCandidatesRemoved(String userID,IceCandidate[] candidates);

    /**
     * 获取当前连接的信息
     * @param userID 用户ID
     * @param reports 链接信息
     */
    void onVoipConnectionStatsReady(String userID,StatsReport[] reports);
}
