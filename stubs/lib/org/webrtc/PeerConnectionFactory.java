// Stands in for WebRTC's PeerConnectionFactory (WebRTC's native library can't run here); a plain
// stand-in making the sources, tracks, streams and connections of the other stand-ins. Its
// connections share one signalling thread, as WebRTC's do. The field a is the name its callers use
// for "the native library is loaded": there is none to load.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnectionFactory {

    public static boolean a = true;


    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static Context applicationContext;
    private static String fieldTrials = "";
    private static final AtomicLong HANDLES = new AtomicLong();

    private final Options options;
    private final ExecutorService signallingThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "signalling_thread");
        thread.setDaemon(true);
        signallingThreadItself = thread;
        return thread;
    });
    private volatile Thread signallingThreadItself;
    private k.a_2 localEglContext;
    private k.a_2 remoteEglContext;

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration) {
        applicationContext = ((Context) context).getApplicationContext();
        return true;
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }

    public PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public void setVideoHwAccelerationOptions(k.a_2 localEglContext, k.a_2 remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public MediaStream createMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(HANDLES.incrementAndGet());
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(CameraVideoCapturer capturer) {
        capturer.initialize(null, applicationContext);
        return new VideoSource(HANDLES.incrementAndGet(), capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public void dispose() {
        signallingThread.shutdown();
    }

    void signalling(Runnable task) {
        if (!signallingThread.isShutdown()) {
            signallingThread.execute(task);
        }
    }

    /** Runs the task on the signalling thread and waits for its result; inline when already there. */
    boolean invoke(Callable<Boolean> task) {
        try {
            if (Thread.currentThread() == signallingThreadItself) {
                return task.call();
            }
            return !signallingThread.isShutdown() && signallingThread.submit(task).get();
        } catch (Exception e) {
            return false;
        }
    }
}
