/*
 * Sets up WebRTC media for a call: it builds the PeerConnectionFactory, finds a camera, and
 * creates the local audio and video tracks, then lets a subclass manage the peer connections. The
 * constructor starts the LooperExecutor and builds the factory right away. For a normal user type
 * it also creates the audio constraints, the capturer and both tracks. createLocalMediaStream
 * later puts whatever tracks exist into one stream. The public controls (hangup, camera switch,
 * mute, format change) queue their work on the executor, so they run in submission order.
 * closeInternal stops capture, runs the subclass's closeVoipConnection hook, and then disposes the
 * stream, sources and factory.
 */
package com.aldelin.appcloud.voip.sdk.engine.connection;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.m;
import org.webrtc.u;

/**
 * 实时音视频服务管理类
 */
public abstract class AudioVideoClient implements AudioVideoClientOperator {

    private static final String TAG = "AudioVideoClient";
    private static final int BPS_IN_KBPS = 1000;
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String VIDEO_TRACK_TYPE = "video";
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int MAX_VIDEO_HEIGHT = 640;
    private static final int MIN_VIDEO_FPS = 15;

    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";

    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    private static final String VIDEO_H264_HIGH_PROFILE_FIELDTRIAL = "WebRTC-H264HighProfile/Enabled/";
    private static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    private static final String VIDEO_FRAME_EMIT_FIELDTRIAL = "VideoFrameEmit/Enabled/";

    private static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    private static final String VIDEO_CODEC_H264_HIGH = "H264 High";

    /**
     * Per-device AGC values keyed by Build.MODEL. It is read once while the factory is built.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 12);
    }

    /**
     * Each lookup miss keeps this value. With the single entry ("Nexus 5" → 12), every model
     * currently ends up with 12.
     */
    private int agcDefaultConfig = 12;

    private Context context;

    private AudioSource audioSource;
    private VideoSource videoSource;

    private MediaConstraints audioConstraints;
    private MediaConstraints videoConstraints;

    VoipConnectionEvents voipConnectionEvents;

    /**
     * Becomes true only after the factory is built and any tracks are created. The catch block
     * resets it to false. closeInternal does not change it.
     */
    boolean isVoipconnectionFactoryInited = false;

    /**
     * Maps a user id to the join time passed to onUserJoined. It is public and not synchronized,
     * so callers share one map.
     */
    public HashMap<String, Long> joinedUsers = new HashMap<>();

    PeerConnectionFactory factory;
    MediaStream mediaStream;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;

    private CameraVideoCapturer videoCapturer;
    private int numberOfCameras;
    /**
     * Set when hardware acceleration options are applied. It makes createAudioVideoTrack pick a
     * texture-capturing Camera1Enumerator.
     */
    boolean isCaptureToTextureAvailable = false;
    LooperExecutor executor;

    /**
     * A private no-arg constructor, so subclasses must go through the constructor that supplies
     * the context, executor and event sink.
     */
    private AudioVideoClient() {
    }

    public AudioVideoClient(Context context, LooperExecutor looperExecutor, VoipConnectionEvents events) {
        this.context = context;
        this.voipConnectionEvents = events;
        this.executor = looperExecutor;
        // The executor is started before any queued work can be submitted. The factory is then
        // built on the calling thread, not on the executor.
        executor.requestStart();
        createVoipConnectionFactory(context);
    }

    /**
     * Returns early on any failed check, leaving factory null and the initialized flag false. Any
     * exception thrown along the way is caught, logged through printStackTrace, and clears the
     * flag.
     */
    private void createVoipConnectionFactory(Context context) {
        try {

            // When this flag is false, nothing is built and no event is fired.
            if (!PeerConnectionFactory.a) {
                FinLog.e(TAG, ".so library file has not been loaded!");
                return;
            }
            FinLog.i(TAG, "createVoipConnectionFactory");

            // Guards against building a second factory. This only matters if the method runs again
            // while a factory still exists.
            if (factory != null) {
                FinLog.i(TAG, "factory is not null!");
                return;
            }

            String videoFieldTrials = "";
            videoFieldTrials +=
                    "WebRTC-IntelVP8" + "/Enabled/";
            videoFieldTrials += VIDEO_FRAME_EMIT_FIELDTRIAL;

            Log.d(TAG, "Allow OpenSL ES audio if device supports it");
            org.webrtc.a.a_2.a(false);
            org.webrtc.a.b.a(false);

            Log.d(TAG, "Enable built-in AGC if device supports it");
            org.webrtc.a.b.c(false);

            Log.d(TAG, "Enable built-in NS if device supports it");
            org.webrtc.a.b.b(false);

            // If global initialization fails, the engine's event handler is told the connection is
            // DISCONNECTED. The method then returns before any factory exists.
            if (!PeerConnectionFactory.initializeAndroidGlobals(
                    context, true, true, true)) {
                FinLog.e("init", "VoipConnectionFactory init fail!");
                VoipEngine.getInstance().getVoipEngineEventHandler().onConnectionStateChanged(VoipEngine.ConnectionState.DISCONNECTED);
                return;
            }

            // The field trials are set once, before the factory is constructed, so the new factory
            // sees them.
            PeerConnectionFactory.initializeFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/" +
                    "WebRTC-FlexFEC-03/Enabled/");

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // 关闭网络监听
            options.disableNetworkMonitor = true;
            // open or close SRTP
            options.disableEncryption = !VoipContext.ConfigParameter.isSRTP;
            factory = new PeerConnectionFactory(options);

            FinLog.e(TAG, "isH264Supported = " + u.a());

            // When this check passes and VoipVideoViewManager.baseContext is set, the same context
            // is passed for both hardware acceleration arguments. Texture capture is then marked
            // available.
            if (m.k() && VoipVideoViewManager.baseContext != null) {
                FinLog.i(TAG, "setVideoHwAccelerationOptions");
                factory.setVideoHwAccelerationOptions(VoipVideoViewManager.baseContext, VoipVideoViewManager.baseContext);
                isCaptureToTextureAvailable = true;
            }

            // Only normal users get constraints and local tracks here. Other user types leave
            // localAudioTrack and localVideoTrack null, so createLocalMediaStream adds nothing to
            // the stream.
            if (VoipContext.ConfigParameter.userType == VoipEngine.UserType.Voip_User_Normal) {
                createMediaConstraints();
                createAudioVideoTrack();
            }
            isVoipconnectionFactoryInited = true;

            FinLog.d("--xxxxxxx-- Build Model : " + Build.MODEL);
            // audio config
            if (AGC_CONFIG_MAP.get(Build.MODEL) != null) {
                agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
                FinLog.d("--xxxxxxx---x-x-x-- Build agcDefaultConfig : " + AGC_CONFIG_MAP.get(Build.MODEL));
            }
            FinLog.d(TAG, "--xxxxxxx Java AGC set: " + agcDefaultConfig);
        } catch (Exception e) {
            isVoipconnectionFactoryInited = false;
            e.printStackTrace();
        }
    }

    /**
     * Constraints must already exist, because createAudioTrack reads audioConstraints. That is why
     * createMediaConstraints is called just before this method.
     */
    private void createAudioVideoTrack() {
        try {
            CameraEnumerator cameraEnumerator = isCaptureToTextureAvailable ? new Camera1Enumerator(true) : new Camera1Enumerator(false);

            createCapturer(cameraEnumerator);
            // With no usable camera, the method returns before createAudioTrack. The audio track
            // is then also left null.
            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            createVideoTrack(videoCapturer);
            createAudioTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a factory. After hangup has disposed it, factory is null and this call throws. The
     * stream id is the group number, and each non-null local track is added to it.
     */
    public void createLocalMediaStream(String groupNo) {
        mediaStream = factory.createMediaStream(groupNo);
        if (localVideoTrack != null) {
            mediaStream.addTrack(localVideoTrack);
        }
        if (localAudioTrack != null) {
            mediaStream.addTrack(localAudioTrack);
        }
    }

    /**
     * Front-facing cameras are tried first, in enumerator order; the other cameras are tried only
     * if none yields a capturer. numberOfCameras counts every device name, and
     * switchCameraInternal relies on that count.
     */
    private void createCapturer(CameraEnumerator enumerator) {
        final String[] cameraNames = enumerator.getDeviceNames();
        numberOfCameras = cameraNames.length;

        FinLog.i(TAG, "Looking for front facing cameras.");
        for (String deviceName : cameraNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = enumerator.getSupportedFormats(deviceName);
                for (CameraEnumerationAndroid.CaptureFormat supportedFormat : supportedFormats) {
                    FinLog.i("capture format:  ", "W: " + supportedFormat.width + "   H:" + supportedFormat.height + "   FPS:" + supportedFormat.framerate);
                }
                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                // A null capturer does not stop the search. The loop moves on to the next
                // front-facing device.
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return;
                }
            }
        }
        FinLog.i(TAG, "Looking for other cameras.");
        for (String deviceName : cameraNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                FinLog.i(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return;
                }
            }
        }
    }

    private AudioTrack createAudioTrack() {
        // The audio source is built with the mandatory processing constraints from
        // createMediaConstraints.
        audioSource = factory.createAudioSource(audioConstraints);
        // The track id is the session's "voip_uuid" string plus "a1". The video track uses the
        // same prefix with "v1".
        localAudioTrack = factory.createAudioTrack(VoipSessionManager.getInstance().getString("voip_uuid") + "a1", audioSource);
        localAudioTrack.setEnabled(true);
        FinLog.i(TAG, "Create audio track");
        return localAudioTrack;
    }

    private VideoTrack createVideoTrack(CameraVideoCapturer capturer) {
        videoSource = factory.createVideoSource(capturer);

        // Capture starts before the track is created, with the configured height, width and fps
        // passed in that argument order.
        capturer.startCapture(VoipContext.ConfigParameter.videoHeight, VoipContext.ConfigParameter.videoWidth, VoipContext.ConfigParameter.videoFps);

        localVideoTrack = factory.createVideoTrack(VoipSessionManager.getInstance().getString("voip_uuid") + "v1", videoSource);
        // In audio-only mode the track still exists but is disabled. setVideoEnabled or muteVideo
        // can turn it on later.
        localVideoTrack.setEnabled(!VoipContext.ConfigParameter.isAudioOnly);
        // The track is registered under the local user id, so the view manager can render the
        // local preview.
        VoipVideoViewManager.getInstance().setVideoTrack(VoipVideoViewManager.getInstance().localUserId, localVideoTrack);
        FinLog.i(TAG, "Create video track: VIDEO_WIDTH=" + VoipContext.ConfigParameter.videoWidth + " VIDEO_HEIGHT=" + VoipContext.ConfigParameter.videoHeight + " VIDEO_FPS=" + VoipContext.ConfigParameter.videoFps);
        return localVideoTrack;
    }

    @Override
    public VoipConnectionClient getVoipConnection(String key) {
        return null;
    }

    /**
     * The change runs on the executor. If the track does not exist yet when the task runs, the
     * request is dropped, not saved for later.
     */
    public void setAudioEnabled(final boolean b) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(b);
                }
            }
        });
    }

    public void setVideoEnabled(final boolean b) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(b);
                }
            }
        });
    }

    /**
     * Only audio constraints are built. All three echo-cancellation keys are set to "false", while
     * DA echo cancellation, AGC, high-pass filter and noise suppression are set to "true".
     */
    private void createMediaConstraints() {
        // Create audio constraints.
        audioConstraints = new MediaConstraints();

        FinLog.i(TAG, "Disabling audio processing");
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));

        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    @Override
    public void hangup() {
        // All teardown goes through the executor, so it runs after any control tasks already
        // queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switchCameraInternal();
            }
        });
    }

    @Override
    public void muteAudio(boolean enable) {
        // The argument means "muted", so it is inverted. For example, muteAudio(true) becomes
        // setAudioEnabled(false) and disables the local audio track.
        setAudioEnabled(!enable);
    }

    @Override
    public void muteVideo(boolean enable) {
        // Same inversion as muteAudio: muteVideo(false) re-enables the local video track.
        setVideoEnabled(!enable);
    }

    private void switchCameraInternal() {
        // Switching needs at least two enumerated cameras and a live capturer. After hangup,
        // videoCapturer is null, so this path only logs.
        if (numberOfCameras < 2 || videoCapturer == null) {
            FinLog.e(TAG, "Failed to switch camera. Video: " + VoipContext.ConfigParameter.isAudioOnly + ". Error : . Number of cameras: " + numberOfCameras);
            return;
        }
        FinLog.i(TAG, "Switch camera");
        videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // The local preview is mirrored only for the front camera. If no local renderer is
                // set, the switch still happens but the mirroring is left unchanged.
                if (VoipVideoViewManager.getInstance().getLocalRender() != null) {
                    if (isFrontCamera) {
                        VoipVideoViewManager.getInstance().getLocalRender().setMirror(true);
                    } else {
                        VoipVideoViewManager.getInstance().getLocalRender().setMirror(false);
                    }
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
            }
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                changeCaptureFormatInternal(width, height, framerate);
            }
        });
    }

    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        // Both audio-only mode and a missing capturer block the change. Nothing is queued for
        // later.
        if (VoipContext.ConfigParameter.isAudioOnly || videoCapturer == null) {
            FinLog.e(TAG,
                    "Failed to change capture format. Video: " + VoipContext.ConfigParameter.isAudioOnly + ". Error : ");
            return;
        }
        FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        videoCapturer.changeCaptureFormat(width, height, framerate);
    }

    /**
     * The steps run in a fixed order: stop capture, run the subclass hook, dispose the stream,
     * then the sources, then the factory. An exception at any step skips every later step. The
     * fields already cleared stay null.
     */
    private void closeInternal() {
        try {
            FinLog.i(TAG, "closing VoipConnectionFactory");
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                videoCapturer = null;
                FinLog.i(TAG, "stop videoCapture!");
            }
            // The subclass hook runs while the stream, sources and factory still exist.
            closeVoipConnection();
            if (mediaStream != null) {
                // Disposing the MediaStream also disposes the tracks it holds. The track fields
                // are therefore only nulled, not disposed one by one.
                mediaStream.dispose();
                mediaStream = null;
            }
            localVideoTrack = null;
            localAudioTrack = null;
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                FinLog.i(TAG, "close video source.");
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                FinLog.i(TAG, "close audio source.");
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void closeVoipConnection();

    public abstract boolean isInCall();

    /**
     * A repeated userId overwrites the earlier join time.
     */
    public void onUserJoined(String userId, long joinTime) {
        joinedUsers.put(userId, joinTime);
    }

    /**
     * Only the joinedUsers entry is removed. A missing userId is a no-op.
     */
    public void removeVoipConnection(String userId) {
        joinedUsers.remove(userId);
    }

    /**
     * Runs on the caller's thread, not the executor. It uses the same argument order as
     * createVideoTrack, and any exception is caught and only printed.
     */
    public void startCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.startCapture(VoipContext.ConfigParameter.videoHeight, VoipContext.ConfigParameter.videoWidth, VoipContext.ConfigParameter.videoFps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses capture but keeps the capturer. This lets startCapture resume it, unlike
     * closeInternal, which nulls it.
     */
    public void stopCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchSpeaker(boolean isSpeaker) {

    }

}
