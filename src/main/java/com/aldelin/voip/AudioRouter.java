package com.aldelin.voip;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the call's sound: while started the device is in communication mode with the speaker on,
 * and close puts back the mode, speaker and microphone state found at start.
 */
public class AudioRouter {

    private final AudioManager audioManager;
    private final Runnable onReady;
    private boolean running;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private AudioRouter(Context context, Runnable onReady) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onReady = onReady;
    }

    /**
     * onReady runs once start has set the routing up.
     */
    public static AudioRouter create(Context context, Runnable onReady) {
        return new AudioRouter(context, onReady);
    }

    public void start() {
        if (running) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMicrophoneMute(false);
        running = true;
        onReady.run();
    }

    /**
     * Silences, or gives back, the other side's voice.
     */
    public void setSpeakerMuted(boolean muted) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    public void close() {
        if (!running) {
            return;
        }
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(null);
        running = false;
    }
}
