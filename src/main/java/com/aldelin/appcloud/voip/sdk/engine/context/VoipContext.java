/*
 * Keeps process-wide VoIP state in one eagerly built singleton. initial() builds the signal
 * managers, a DataBroadcast and session storage, stores a UUID once, then registers receivers for
 * channel events and connectivity changes. Remote signaling arrives through signalEvents and is
 * routed to the per-user connection of the current AudioVideoClient. Local SDP, ICE, ICE-connected
 * and stats events come back through voipConnectionEvents and go out via the SignalTransferManager
 * or to the engine's event handler. initial must run before initialAudioVideoClient, because the
 * client is built with appContext and ConfigParameter picks relay or P2P.
 */
package com.aldelin.appcloud.voip.sdk.engine.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ChannelBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.json.module.StatusReportRecv;
import com.aldelin.appcloud.voip.sdk.engine.binstack.json.module.StatusReportSend;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.broadcast.DataBroadcast;
import com.aldelin.appcloud.voip.sdk.engine.connection.AudioVideoClient;
import com.aldelin.appcloud.voip.sdk.engine.connection.AudioVideoClientP2P;
import com.aldelin.appcloud.voip.sdk.engine.connection.AudioVideoClientRelay;
import com.aldelin.appcloud.voip.sdk.engine.connection.VoipConnectionClient;
import com.aldelin.appcloud.voip.sdk.engine.connection.VoipConnectionEvents;
import com.aldelin.appcloud.voip.sdk.engine.context.receiver.NetworkReceiver;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalEvents;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalSnifferManager;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalTransferManager;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class VoipContext {

    /**
     * Keys for values kept through VoipSessionManager; VOIP_UUID holds the id that initUUID writes
     * once and later calls keep.
     */
    public static final String VOIP_UUID = "voip_uuid";
    public static final String VOIP_CONFIG_PROFILE = "voip_config_profile";
    public static final String VOIP_CONFIG_VERSION = "voip_config_version";

    /**
     * Eager singleton; getInstance returns this same object from the start, but its fields stay
     * null until initial runs.
     */
    private static final VoipContext instance = new VoipContext();
    /**
     * Static and replaced on every initial; it is null before the first one, which is why the
     * voipConnectionEvents methods check getSignalManager() before sending.
     */
    private static SignalTransferManager mSignalManager;
    /**
     * Set either by initial or lazily by snifferTestRunnable when that runs first.
     */
    private static SignalSnifferManager mSignalSnifferManager;

    /**
     * Default stats hook logs each received-stream report as JSON through FinLog; it is public and
     * static so callers can swap it or set it null, which onVoipConnectionStatsReady checks for.
     */
    public static VoipDebugCallbacks debugCallbacks = new VoipDebugCallbacks() {

        @Override
        public void onConnectionStats(StatusReportSend statusReportSend, List<StatusReportRecv> statusReportRecvs) {
            // A null or empty list logs nothing; the send report is not logged here.
            if (null != statusReportRecvs && statusReportRecvs.size() > 0) {
                Gson g = new Gson();
                for (StatusReportRecv recv : statusReportRecvs) {
                    FinLog.i(g.toJson(recv));
                }
            }
        }
    };

    /**
     * Creates the sniffer manager if none exists yet, then asks it to connect; after initial it
     * reuses the manager built there.
     */
    public static Runnable snifferTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSignalSnifferManager == null) {
                mSignalSnifferManager = new SignalSnifferManager();
            }
            mSignalSnifferManager.doConnectSnifferServer();
        }
    };

    public interface VoipDebugCallbacks {
        public void onConnectionStats(final StatusReportSend statusReportSend, final List<StatusReportRecv> statusReportRecvs);
    }


    public static VoipContext getInstance() {
        return instance;
    }


    /**
     * Set by initial; the connection clients are built with it and the network receiver is
     * registered on it.
     */
    public Context appContext;

    /**
     * One executor shared by the signal manager and both client kinds; this class also uses it to
     * post engine callbacks to the main thread.
     */
    private LooperExecutor looperExecutor = new LooperExecutor();
    private BroadcastReceiver localbroadcastReceiver;
    private DataBroadcast mBroadcast;
    private NetworkReceiver networkReceiver;
    /**
     * Null until initialAudioVideoClient and again after releaseAudioVideoClient, so every signal
     * callback checks it first.
     */
    AudioVideoClient audioVideoClient;

    public void initial(Context context) {
        // A repeated initial replaces the receivers of the one before on the same context, so no
        // event arrives twice.
        if (mBroadcast != null) {
            mBroadcast.unregisterReceiver(localbroadcastReceiver);
            // The network receiver was registered on the old appContext, so it is unregistered
            // only when the very same context object is passed again.
            if (appContext == context) {
                appContext.unregisterReceiver(networkReceiver);
            }
        }
        this.appContext = context;
        // A new manager is made on each call and given signalEvents, so remote signaling it
        // receives is handled by this context.
        mSignalManager = new SignalTransferManager(signalEvents, looperExecutor);
        mSignalSnifferManager = new SignalSnifferManager();

        mBroadcast = new DataBroadcast(context);

        // Must come before initUUID, which reads and writes through
        // VoipSessionManager.getInstance().
        VoipSessionManager.init(appContext);

        initUUID();


        // Needs mBroadcast, created above.
        registerLocalBroadcastReceiver();
        registerServiceReceiver();
    }

    /**
     * A stored non-empty id is kept as is. Otherwise a random UUID gets its four hyphens replaced
     * by '0', giving 36 characters of hex digits, and that value is stored.
     */
    private void initUUID() {
        if (!TextUtils.isEmpty(VoipSessionManager.getInstance().getString(VOIP_UUID)))
            return;

        String voipUUID = UUID.randomUUID().toString();
        voipUUID = voipUUID.replaceAll("-", "0");

        VoipSessionManager.getInstance().put(VOIP_UUID, voipUUID);
    }

    public SignalTransferManager getSignalManager() {
        return mSignalManager;
    }

    public SignalSnifferManager getSnifferManager() {
        return mSignalSnifferManager;
    }

    public AudioVideoClient getAudioVideoClient() {
        return audioVideoClient;
    }

    /**
     * Only drops the reference; nothing is closed here, and signal callbacks then ignore events
     * until a new client is made.
     */
    public void releaseAudioVideoClient() {
        audioVideoClient = null;
    }

    public AudioVideoClient initialAudioVideoClient() {
        // The test is a prefix match: any mode starting with "1" gives a relay client, and every
        // other value, "0" included, gives P2P. Each call replaces the previous client.
        if (ConfigParameter.connectionMode.startsWith(ConfigParameter.CONNECTION_MODE_RELAY))
            audioVideoClient = new AudioVideoClientRelay(appContext, looperExecutor, voipConnectionEvents);
        else //P2P 模式
            audioVideoClient = new AudioVideoClientP2P(appContext, looperExecutor, voipConnectionEvents);

        return audioVideoClient;
    }


    /**
     * Handles events from the SignalTransferManager built in initial; remote SDP and ICE go to the
     * connection that getVoipConnection returns for the sending user.
     */
    private SignalEvents signalEvents = new SignalEvents() {
        @Override
        public void onOfferRequest(final String userID) {
            if (audioVideoClient != null)
                audioVideoClient.getVoipConnection(userID).createOffer(false);
        }

        @Override
        public void onRemoteDescription(final String userID, final SessionDescription sdp) {
            if (audioVideoClient != null) {
                VoipConnectionClient client = audioVideoClient.getVoipConnection(userID);
                client.setRemoteDescription(sdp);
            }
        }

        @Override
        public void onRemoteIceCandidate(final String userID, final IceCandidate candidate) {
            if (audioVideoClient != null) {
                VoipConnectionClient client = audioVideoClient.getVoipConnection(userID);
                client.addRemoteIceCandidate(candidate);
            }
        }

        @Override
        public void onRemoteIceCandidatesRemoved(final String userID, final IceCandidate[] candidates) {
            if (audioVideoClient != null) {
                VoipConnectionClient client = audioVideoClient.getVoipConnection(userID);
                client.removeRemoteIceCandidates(candidates);
            }
        }

        @Override
        public void onChannelClose() {

        }

        @Override
        public void onChannelError(final String description) {

        }

        // The remote offer is always applied, but an answer is created only when connectionMode
        // equals "0" exactly; in relay mode only the remote description is set.
        @Override
        public void onOfferReceived(final String userID, SessionDescription description) {
            if (audioVideoClient == null) return;

            VoipConnectionClient client = audioVideoClient.getVoipConnection(userID);
            client.setRemoteDescription(description);
            if (VoipContext.ConfigParameter.connectionMode.equals(VoipContext.ConfigParameter.CONNECTION_MODE_P2P))
                //CREATE ANSWER FOR P2P
                client.createAnswer();
        }

        // Drops the user's connection, tells the event handler on the main thread, then releases
        // that user's render.
        @Override
        public void onUserLeft(final String userID, final long userType) {
            if (audioVideoClient != null) {
                audioVideoClient.removeVoipConnection(userID);
            }
            if (VoipEngine.getInstance().getVoipEngineEventHandler() != null) {
                looperExecutor.executeInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        VoipEngine.getInstance().getVoipEngineEventHandler().onUserLeft(userID);
                    }
                });
            }
            if (VoipVideoViewManager.getInstance() != null)
                VoipVideoViewManager.getInstance().releaseRender(userID);
        }

        // The talk type is handed to the client for every join, but only userType 2 (observer) is
        // reported to the handler here; normal users are reported from onIceConnected once media
        // connects.
        @Override
        public void onUserJoined(final String userID, final long userType, final long talkType) {
            if (audioVideoClient != null) {
                audioVideoClient.onUserJoined(userID, talkType);
            }


            if (userType == 2) {
                looperExecutor.executeInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FinLog.i("观察者： #" + userID + "#  加入房间");

                        if (VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                            VoipEngine.getInstance().getVoipEngineEventHandler().onUserJoined(userID, VoipEngine.UserType.Voip_User_Observer, talkType);
                    }
                });
            }


        }

        // Posted to the main thread; the handler is checked there, so a missing handler just skips
        // the call.
        @Override
        public void updateUserTalkType(final String userID, final long talkType) {

            looperExecutor.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                        VoipEngine.getInstance().getVoipEngineEventHandler().updateUserTalkType(userID, talkType);
                }
            });
        }
    };

    /**
     * Given to each AudioVideoClient; local SDP and ICE changes are forwarded to the remote side
     * through the signal manager, dropped if none exists yet.
     */
    private VoipConnectionEvents voipConnectionEvents = new VoipConnectionEvents() {
        @Override
        public void onLocalDescription(String userID, final SessionDescription sdp) {
            if (getSignalManager() != null)
                getSignalManager().sendSdpSignal(userID, sdp);
        }

        @Override
        public void onIceCandidate(String userID, final IceCandidate candidate) {
            if (getSignalManager() != null)
                getSignalManager().sendLocalIceCandidate(userID, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(String userID, final IceCandidate[] candidates) {
            if (getSignalManager() != null)
                getSignalManager().sendLocalIceCandidateRemovals(userID, candidates);
        }

        // Reports a normal user once ICE connects, on the calling thread rather than through the
        // executor. The third argument is the talk type stored in joinedUsers, or 1
        // (TALK_TYPE_VIDEO) when the client has no entry.
        @Override
        public void onIceConnected(String userID) {
            if (VoipEngine.getInstance().getVoipEngineEventHandler() != null) {
                FinLog.i("receive media stream : onIceConnected:--->" + userID);

                long userType = 1;
                if (null != audioVideoClient && null != audioVideoClient.joinedUsers.get(userID))
                    userType = audioVideoClient.joinedUsers.get(userID);
                VoipEngine.getInstance().getVoipEngineEventHandler().onUserJoined(userID, VoipEngine.UserType.Voip_User_Normal, userType);
            }
        }

        @Override
        public void onIceDisconnected(String userID) {

        }

        @Override
        public void onVoipConnectionClosed(String userID) {

        }

        @Override
        public void onVoipConnectionError(String userID, String description) {

        }

        // Last send-loss percentage; it keeps its value between stats rounds when no sender report
        // updates it.
        private int packetSendLossRate;

        // Parses into the shared fields below, hands them to debugCallbacks, then reports send
        // loss only when enableSendLostReport is on and a handler is set.
        @Override
        public void onVoipConnectionStatsReady(String userID, StatsReport[] stats) {
            parseStatusReport(stats);

            if (debugCallbacks != null) {
                debugCallbacks.onConnectionStats(statusReportSend, statusReportRecvs);
            }

            if (ConfigParameter.enableSendLostReport && VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                VoipEngine.getInstance().getVoipEngineEventHandler().onNetworkSentLost(packetSendLossRate);
        }

        // Reused each round; debugCallbacks gets these same objects, so their contents change on
        // the next stats call.
        private StatusReportSend statusReportSend = new StatusReportSend();
        private List<StatusReportRecv> statusReportRecvs = new ArrayList<>();

        // Only "ssrc" reports whose text marks video are read. A report mentioning packetsReceived
        // becomes one StatusReportRecv; one mentioning packetsSent updates statusReportSend and
        // the loss rate.
        private void parseStatusReport(StatsReport[] reports) {
            statusReportSend.reset();
            statusReportRecvs.clear();

            for (StatsReport rpt : reports) {
                try {
                    // Matching is done on the report's toString text, so one report with both
                    // counters fills both a receive entry and the send stats.
                    if (rpt.type.equals("ssrc") && rpt.toString().contains("[mediaType: video]")) { //video
                        if (rpt.toString().contains("packetsReceived")) {
                            StatusReportRecv recv = new StatusReportRecv();
                            for (StatsReport.Value statsValue : rpt.values) {
                                if (statsValue.name.equals("googTrackId")) recv.googTrackId = statsValue.value;
                                if (statsValue.name.equals("googCodecName")) recv.googCodecName = statsValue.value;
                                if (statsValue.name.equals("googCurrentDelayMs"))
                                    recv.googCurrentDelayMs = statsValue.value;
                                if (statsValue.name.equals("googDecodeMs")) recv.googDecodeMs = statsValue.value;
                                if (statsValue.name.equals("googFrameHeightReceived"))
                                    recv.googFrameHeightReceived = statsValue.value;
                                if (statsValue.name.equals("googFrameRateDecoded"))
                                    recv.googFrameRateDecoded = statsValue.value;
                                if (statsValue.name.equals("googFrameRateOutput"))
                                    recv.googFrameRateOutput = statsValue.value;
                                if (statsValue.name.equals("googFrameRateReceived"))
                                    recv.googFrameRateReceived = statsValue.value;
                                if (statsValue.name.equals("googFrameWidthReceived"))
                                    recv.googFrameWidthReceived = statsValue.value;

                                if (statsValue.name.equals("packetsLost")) recv.packetsLost = statsValue.value;
                                if (statsValue.name.equals("packetsReceived")) recv.packetsReceived = statsValue.value;
                            }
                            statusReportRecvs.add(recv);
                        }

                        if (rpt.toString().contains("packetsSent")) {
                            // Cleared first so a report whose counters are missing or fail to
                            // parse leaves the rate at 0.
                            packetSendLossRate = 0;
                            // The previous counts are read from statusReportSend after reset(), so
                            // the delta is taken against whatever reset leaves there; an empty
                            // count counts as 0.
                            int preSendPackage = TextUtils.isEmpty(statusReportSend.packetsSent) ? 0 :
                                    Integer.valueOf(statusReportSend.packetsSent);
                            int preLostPackage = TextUtils.isEmpty(statusReportSend.packetsLost) ? 0 :
                                    Integer.valueOf(statusReportSend.packetsLost);

                            for (StatsReport.Value statsValue : rpt.values) {
                                if (statsValue.name.equals("googCodecName")) statusReportSend.googCodecName = statsValue.value;
                                if (statsValue.name.equals("googAvgEncodeMs")) statusReportSend.googAvgEncodeMs = statsValue.value;
                                if (statsValue.name.equals("googFrameHeightInput"))
                                    statusReportSend.googFrameHeightInput = statsValue.value;
                                if (statsValue.name.equals("googFrameHeightSent"))
                                    statusReportSend.googFrameHeightSent = statsValue.value;
                                if (statsValue.name.equals("googFrameRateSent"))
                                    statusReportSend.googFrameRateSent = statsValue.value;
                                if (statsValue.name.equals("googFrameWidthInput"))
                                    statusReportSend.googFrameWidthInput = statsValue.value;
                                if (statsValue.name.equals("googFrameWidthSent"))
                                    statusReportSend.googFrameWidthSent = statsValue.value;

                                if (statsValue.name.equals("googFrameRateInput"))
                                    statusReportSend.googFrameRateInput = statsValue.value;
                                if (statsValue.name.equals("packetsLost")) statusReportSend.packetsLost = statsValue.value;
                                if (statsValue.name.equals("packetsSent")) statusReportSend.packetsSent = statsValue.value;
                            }

                            if (!TextUtils.isEmpty(statusReportSend.packetsSent) &&
                                    !TextUtils.isEmpty(statusReportSend.packetsLost)) {
                                int pkgDiff = Integer.valueOf(statusReportSend.packetsSent) - preSendPackage;

                                // Example: previous 1000 sent and 10 lost, now 1200 sent and 16
                                // lost gives pkgDiff 200 and (16 - 10) * 100 / 200 = 3; integer
                                // division truncates, and a zero difference yields 0.
                                packetSendLossRate = pkgDiff == 0 ? 0 : (Integer.valueOf(statusReportSend.packetsLost) -
                                        preLostPackage) * 100 / pkgDiff;

                                if (pkgDiff == 0) Logging.b("parseStatusReport", "ERROR:分母为0！！！！！");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Maps the four local channel actions to event handler calls; results other than
     * RESULT_SUCCEED or RESULT_FAILED produce no join or leave callback.
     */
    private void registerLocalBroadcastReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("event_join_channel");
        mFilter.addAction("event_leave_channel");
        mFilter.addAction("event_connection_failed");
        mFilter.addAction("event_get_ewb");
        localbroadcastReceiver = mBroadcast.getReceiver(new DataBroadcast.DataBroadcasterListener() {
            @Override
            public void onReceive(String eventName, int resultCode, Bundle resultData) {

                if ("event_join_channel".equals(eventName)) {
                    //会议连接事件
                    if (ChannelBroker.RESULT_SUCCEED == resultCode) {
                        //成功
                        if (VoipEngine.getInstance().getVoipEngineEventHandler() != null) {
                            // The offer for the local user follows onJoinComplete(true) only when
                            // a handler is set, a client and signal manager exist, and the client
                            // reports it is in a call.
                            VoipEngine.getInstance().getVoipEngineEventHandler().onJoinComplete(true);

                            //触发邀请会议事件.
                            if (audioVideoClient != null && getSignalManager() != null)
                                if (audioVideoClient.isInCall())
                                    audioVideoClient.getVoipConnection(getSignalManager().getLocalUserID()).createOffer(true);
                        }
                    } else if (ChannelBroker.RESULT_FAILED == resultCode) {
                        //失败
                        if (VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                            VoipEngine.getInstance().getVoipEngineEventHandler().onJoinComplete(false);
                    }
                } else if ("event_leave_channel".equals(eventName)) {
                    //会议退出事件
                    if (ChannelBroker.RESULT_SUCCEED == resultCode) {
                        //成功
                        if (VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                            VoipEngine.getInstance().getVoipEngineEventHandler().onLeaveComplete(true);
                    } else if (ChannelBroker.RESULT_FAILED == resultCode) {
                        //失败
                        if (VoipEngine.getInstance().getVoipEngineEventHandler() != null)
                            VoipEngine.getInstance().getVoipEngineEventHandler().onLeaveComplete(false);
                    }

                    // Runs after any leave result, success or failure, closing the signaling link.
                    if (getSignalManager() != null)
                        getSignalManager().disConnect();

                } else if ("event_get_ewb".equals(eventName)) {
                    //获取会议白板数据
                    if (ChannelBroker.RESULT_SUCCEED == resultCode && VoipEngine
                            .getInstance().getVoipEngineEventHandler() != null) {
                        // Passes the bundle's "key" string; a failed or other result gives the
                        // handler an empty string instead.
                        VoipEngine.getInstance().getVoipEngineEventHandler().onWhiteBoardURL(resultData.getString("key"));
                    } else if (VoipEngine.getInstance().getVoipEngineEventHandler() != null) {
                        VoipEngine.getInstance().getVoipEngineEventHandler().onWhiteBoardURL("");
                    }

                } else if ("event_connection_failed".equals(eventName)) {
                    // Any connection-failed event reports DISCONNECTED, whatever its result code.
                    if (VoipEngine.getInstance().getVoipEngineEventHandler() != null) {
                        VoipEngine.getInstance().getVoipEngineEventHandler().onConnectionStateChanged(VoipEngine.ConnectionState.DISCONNECTED);
                    }
                }
            }
        });
        mBroadcast.registerReceiver(localbroadcastReceiver, mFilter);

    }

    /**
     * Listens for connectivity changes on appContext; initial unregisters this receiver when it is
     * called again with the same context.
     */
    private void registerServiceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        appContext.registerReceiver(networkReceiver, filter);
    }

    public DataBroadcast getBroadcast() {
        return mBroadcast;
    }

    /**
     * Global mutable settings read across the engine; defaults are the 480P_15f profile, 350 to
     * 600 Kbps, relay mode and H264, and changes apply to clients built afterwards.
     */
    public static class ConfigParameter {
        public static boolean isAudioOnly = false;
        public static boolean hasMediaId;

        public static boolean isSRTP;

        /* 最小码率 Kbps */
        public static int minRate = 350;
        /* 最大码率 Kbps */
        public static int maxRate = 600;

        /* 视频分辨率 */
        public static int videoWidth = VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_15f.getVideoWidth();
        public static int videoHeight = VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_15f.getVideoHeight();
        public static int videoFps = VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_15f.getVideoFps();

        public static VoipEngine.UserType userType = VoipEngine.UserType.Voip_User_Normal;

        /**
         * Relay is tested with startsWith and P2P with equals, so a mode string other than these
         * two gives a P2P client that never creates answers.
         */
        public static final String CONNECTION_MODE_RELAY = "1";
        public static final String CONNECTION_MODE_P2P = "0";

        public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
        public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
        public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";

        /* 连接模式 */
        public static String connectionMode = CONNECTION_MODE_RELAY;

        /* 视频编码 */
        public static String connectionCodecs = CONNECTION_VIDEO_CODECS_H264;

        /* 是否启用美颜 */
        public static boolean isBeautyFilterUsed;

        //是否上报发送丢包率
        public static boolean enableSendLostReport;


        /**
         * 会议进入方式
         **/
        public static final int TALK_TYPE_ADUIDO = 0x0;
        /**
         * Talk-type values: 0 for audio and 1 for video; onIceConnected falls back to 1 when it
         * has no stored value.
         */
        public static final int TALK_TYPE_VIDEO = 0x1;
    }

}
