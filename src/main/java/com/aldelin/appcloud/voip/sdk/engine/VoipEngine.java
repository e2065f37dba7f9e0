package com.aldelin.appcloud.voip.sdk.engine;

import android.content.Context;

import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ConfigBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.connection.AudioVideoClient;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalSnifferManager;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalTransferManager;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoView;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoViewManager;

import java.util.Map;

/**
 * The call engine: one channel at a time, joined with a token from the token server. It keeps the
 * local media (camera, microphone) and the views the members' video renders into, and tells its
 * event handler what happens in the channel.
 */
public class VoipEngine {

    private static final String SDK_VERSION = "1.0";

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    public enum UserType {
        Voip_User_Normal,
        Voip_User_Observer
    }

    /**
     * Width by height: 288x352, 480x640 or 720x1280, at 15, 24 or 30 frames a second.
     */
    public enum VoipVideoProfile {
        VOIP_VIDEO_PROFILE_288P_15f(288, 352, 15),
        VOIP_VIDEO_PROFILE_288P_24f(288, 352, 24),
        VOIP_VIDEO_PROFILE_288P_30f(288, 352, 30),
        VOIP_VIDEO_PROFILE_480P_15f(480, 640, 15),
        VOIP_VIDEO_PROFILE_480P_24f(480, 640, 24),
        VOIP_VIDEO_PROFILE_480P_30f(480, 640, 30),
        VOIP_VIDEO_PROFILE_720P_15f(720, 1280, 15),
        VOIP_VIDEO_PROFILE_720P_24f(720, 1280, 24),
        VOIP_VIDEO_PROFILE_720P_30f(720, 1280, 30);

        private final int videoWidth;
        private final int videoHeight;
        private final int videoFps;

        VoipVideoProfile(int videoWidth, int videoHeight, int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }
    }

    private static final VoipEngine instance = new VoipEngine();

    private VoipEngineEventHandler voipEngineEventHandler;

    private VoipEngine() {
    }

    public static VoipEngine getInstance() {
        return instance;
    }

    /**
     * cmpServer is the signalling server and snifferServer the one the client configuration comes
     * from, both as host:port. The configuration kept from an earlier run applies until the sniffer
     * server answers.
     */
    public static void init(Context context, String cmpServer, String snifferServer) {
        SignalTransferManager.cmpServerUrl = cmpServer;
        SignalSnifferManager.snifferServerUrl = snifferServer;
        VoipContext.getInstance().initial(context.getApplicationContext());
        ConfigBroker.applyProfile(VoipSessionManager.getInstance().getString(VoipContext.VOIP_CONFIG_PROFILE));
        VoipContext.snifferTestRunnable.run();
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public VoipEngineEventHandler getVoipEngineEventHandler() {
        return voipEngineEventHandler;
    }

    public void setVoipEngineEventHandler(VoipEngineEventHandler voipEngineEventHandler) {
        this.voipEngineEventHandler = voipEngineEventHandler;
    }

    /**
     * Keys: IS_AUDIO_ONLY (Boolean), VIDEO_PROFILE (VoipVideoProfile), KEY_IS_BEAUTY_FILETER_USED
     * (Boolean). They apply to the next join.
     */
    public void setVideoParameters(Map<String, Object> parameters) {
        if (parameters.get("IS_AUDIO_ONLY") != null) {
            VoipContext.ConfigParameter.isAudioOnly = (Boolean) parameters.get("IS_AUDIO_ONLY");
        }
        if (parameters.get("VIDEO_PROFILE") != null) {
            VoipVideoProfile profile = (VoipVideoProfile) parameters.get("VIDEO_PROFILE");
            VoipContext.ConfigParameter.videoWidth = profile.getVideoWidth();
            VoipContext.ConfigParameter.videoHeight = profile.getVideoHeight();
            VoipContext.ConfigParameter.videoFps = profile.getVideoFps();
        }
        if (parameters.get("KEY_IS_BEAUTY_FILETER_USED") != null) {
            VoipContext.ConfigParameter.isBeautyFilterUsed = (Boolean) parameters.get("KEY_IS_BEAUTY_FILETER_USED");
        }
    }

    public void enableSendLostReport(boolean enable) {
        VoipContext.ConfigParameter.enableSendLostReport = enable;
    }

    public static VoipVideoView createVideoView(Context context) {
        return new VoipVideoView(context);
    }

    public void setLocalVideoView(VoipVideoView view) {
        VoipVideoViewManager.getInstance().setLocalRender(view);
    }

    public void setRemoteVideoView(VoipVideoView view, String userId) {
        VoipVideoViewManager.getInstance().setRemoteRender(view, userId);
    }

    /**
     * Opens the local media, whose stream is labelled with userId, and joins the channel. Blocking
     * work: call it off the main thread.
     */
    public void joinChannel(String userId, String token, String channelId) {
        AudioVideoClient client = VoipContext.getInstance().initialAudioVideoClient();
        client.createLocalMediaStream(userId);
        VoipContext.getInstance().getSignalManager().joinChannel(userId, token, channelId);
    }

    /**
     * Leaves the channel joined last and closes the local media and the views; nothing without a
     * join.
     */
    public void leaveChannel() {
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client == null) {
            return;
        }
        VoipContext.getInstance().getSignalManager().leaveChannel();
        client.hangup();
        VoipContext.getInstance().releaseAudioVideoClient();
        VoipVideoViewManager.getInstance().releaseAllRenders();
    }

    public void muteMicrophone(boolean mute) {
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client != null) {
            client.muteAudio(mute);
        }
    }

    /**
     * Stops or resumes sending video and tells the channel, whose members then show or hide it.
     */
    public void closeLocalVideo(boolean closed) {
        VoipContext.ConfigParameter.isAudioOnly = closed;
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client != null) {
            client.muteVideo(closed);
            VoipContext.getInstance().getSignalManager().updateTalkType();
        }
    }

    public void switchCamera() {
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client != null) {
            client.switchCamera();
        }
    }

    public void startCapture() {
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client != null) {
            client.startCapture();
        }
    }

    public void stopCapture() {
        AudioVideoClient client = VoipContext.getInstance().getAudioVideoClient();
        if (client != null) {
            client.stopCapture();
        }
    }

    public void requestWhiteBoardURL() {
        VoipContext.getInstance().getSignalManager().requestWhiteBoardURL();
    }
}
