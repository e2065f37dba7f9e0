/*
 * Each public method builds a CHANNEL request through request(), which puts the Event and Channel
 * headers first, and sends it over the shared BinClient. Every outcome except a talk-type change
 * becomes a broadcast, whether the send fails at once or the server answers later in the
 * transaction's listener. join stores the channel id that updateTalkType later reuses, so
 * updateTalkType targets whatever channel join was last called with, even if that join failed.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.json.module.User;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Joining and leaving a channel, its whiteboard address and the local talk type. The outcomes go
 * out as the local broadcasts event_join_channel, event_leave_channel and event_get_ewb, with
 * 1048579 for success and 1048580 for failure; a join's member list also goes to the listener.
 */
public class ChannelBroker {

    /**
     * Values of the Event header; they pick which channel operation the server performs.
     */
    public static final long EVENT_JOIN = 1;
    public static final long EVENT_LEAVE = 2;
    public static final long EVENT_EWB = 3;
    public static final long EVENT_TALK_TYPE = 4;

    public static final long NOTIFY_JOINED = 1;
    public static final long NOTIFY_LEFT = 2;
    public static final long NOTIFY_OFFER_REQUEST = 3;
    public static final long NOTIFY_TALK_TYPE = 4;

    public static final int RESULT_SUCCEED = 1048579;
    public static final int RESULT_FAILED = 1048580;

    public interface OnJoinedListener {
        void succeed(List<User> users);
    }

    /**
     * Hears the parsed member list of a successful join before its success broadcast goes out;
     * when null, only the broadcast reports the join.
     */
    private OnJoinedListener onJoinedListener;
    /**
     * Set by join and read by updateTalkType; while null, the Channel header is sent with an empty
     * value, because BinHeader turns a null text into zero bytes.
     */
    private String channelId;

    public void setOnJoinedListener(OnJoinedListener onJoinedListener) {
        this.onJoinedListener = onJoinedListener;
    }

    /**
     * status 0 is a first join, 1 a join again after the connection was lost.
     */
    public void join(String token, String channelId, int status, String userId) {
        // Stored before sending, so it is kept even when the request is refused or never sent.
        this.channelId = channelId;
        BinRequest request = request(EVENT_JOIN, channelId);
        request.addHeader(new BinHeader(BinHeaderType.From, userId));
        request.addHeader(new BinHeader(BinHeaderType.Token, token));
        request.addHeader(new BinHeader(BinHeaderType.Status, status));
        // The server receives 2 for an observer and 1 for every other user type.
        request.addHeader(new BinHeader(BinHeaderType.UserType,
                VoipContext.ConfigParameter.userType == VoipEngine.UserType.Voip_User_Observer ? 2 : 1));
        request.addHeader(new BinHeader(BinHeaderType.TalkType, talkType()));
        boolean sent = BinClient.getInstance().sendRequest(request, new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                // A refused join does not reach onJoinedListener; only the failure broadcast goes
                // out.
                if (!response.isOk()) {
                    broadcast("event_join_channel", RESULT_FAILED, null);
                    return;
                }
                // A successful answer without a body counts as an empty member list; a body is
                // parsed by Gson as a JSON array of User.
                List<User> users = response.getBody() == null ? new ArrayList<User>()
                        : new Gson().<List<User>>fromJson(response.getBody().getString(), new TypeToken<List<User>>() {
                        }.getType());
                if (onJoinedListener != null) {
                    onJoinedListener.succeed(users);
                }
                broadcast("event_join_channel", RESULT_SUCCEED, null);
            }
        });
        // sendRequest returns false when not connected or when the write fails; no transaction is
        // left waiting then, so no answer will follow and the failure is reported here.
        if (!sent) {
            broadcast("event_join_channel", RESULT_FAILED, null);
        }
    }

    public void leave(String channelId) {
        boolean sent = BinClient.getInstance().sendRequest(request(EVENT_LEAVE, channelId), new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                // Unlike join, leave has no listener and reports only the broadcast.
                broadcast("event_leave_channel", response.isOk() ? RESULT_SUCCEED : RESULT_FAILED, null);
            }
        });
        if (!sent) {
            broadcast("event_leave_channel", RESULT_FAILED, null);
        }
    }

    /**
     * The answer's body is the whiteboard address, sent on under the key "key".
     */
    public void getEWBURL(String channelId) {
        boolean sent = BinClient.getInstance().sendRequest(request(EVENT_EWB, channelId), new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                // An accepted answer without a body is reported as a failure, because there is no
                // address to pass on.
                if (response.isOk() && response.getBody() != null) {
                    Bundle data = new Bundle();
                    data.putString("key", response.getBody().getString());
                    broadcast("event_get_ewb", RESULT_SUCCEED, data);
                } else {
                    broadcast("event_get_ewb", RESULT_FAILED, null);
                }
            }
        });
        if (!sent) {
            broadcast("event_get_ewb", RESULT_FAILED, null);
        }
    }

    /**
     * Tells the channel joined last whether the local user now sends video.
     */
    public void updateTalkType() {
        BinRequest request = request(EVENT_TALK_TYPE, channelId);
        request.addHeader(new BinHeader(BinHeaderType.TalkType, talkType()));
        // The result of sendRequest is ignored here, so a talk type that could not be sent is not
        // logged; only a refusal by the server is.
        BinClient.getInstance().sendRequest(request, new BinTransaction.Listener() {
            @Override
            public void onResponse(BinTransaction transaction, BinResponse response) {
                if (!response.isOk()) {
                    FinLog.e("ChannelBroker", "talk type refused");
                }
            }
        });
    }

    /**
     * isAudioOnly selects the no-video value; otherwise the video value is sent.
     */
    private static long talkType() {
        return VoipContext.ConfigParameter.isAudioOnly ? VoipContext.ConfigParameter.TALK_TYPE_ADUIDO
                : VoipContext.ConfigParameter.TALK_TYPE_VIDEO;
    }

    /**
     * Every channel request starts with Event and then Channel, in that order; callers add further
     * headers after them.
     */
    private static BinRequest request(long event, String channelId) {
        BinRequest request = new BinRequest(BinRequest.CHANNEL);
        request.addHeader(new BinHeader(BinHeaderType.Event, event));
        request.addHeader(new BinHeader(BinHeaderType.Channel, channelId));
        return request;
    }

    private static void broadcast(String event, int result, Bundle data) {
        VoipContext.getInstance().getBroadcast().sendBroadcast(event, result, data);
    }
}
