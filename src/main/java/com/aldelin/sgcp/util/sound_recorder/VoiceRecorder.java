/*
 * Records microphone audio with MediaRecorder into a container format chosen by the caller, and
 * plays files back with MediaPlayer. State changes and error codes go to a RecorderListener. While
 * recording, pollAmplitude re-posts itself on a Handler every 300 ms and sends a level value to an
 * AmplitudeListener, until stopRecording clears the recorder. Both start methods call stopAll
 * first, so recording and playback do not overlap. startTime is shared and marks whichever of the
 * two started last.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceRecorder
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public interface RecorderListener {

        void onStateChanged(int state);

        void onError(int error);
    }
    public interface AmplitudeListener {
        void onAmplitude(int amplitude);
    }


    /**
     * Delay in milliseconds between amplitude polls.
     */
    private final int pollIntervalMs = 300;
    /**
     * Divisor applied to the raw peak amplitude before the logarithm.
     */
    private final int amplitudeScale = 600;

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;

    int state = IDLE_STATE;
    RecorderListener listener = null;
    AmplitudeListener amplitudeListener = null;
    long startTime = 0;
    int duration = 0;

    File outputFile = null;
    MediaRecorder recorder = null;
    MediaPlayer mediaPlayer = null;


    public VoiceRecorder() {
        super();
    }

    /**
     * Returns 0 unless recording. MediaRecorder reports the peak since its previous call, so calls
     * made here and calls from the poll loop each see only part of the signal.
     */
    public int getAmplitude() {
        if (state != RECORDING_STATE) {
            return 0;
        }
        return recorder.getMaxAmplitude();
    }
    /**
     * Bound to the constructing thread's looper; the amplitude poll runs there.
     */
    private Handler handler = new Handler();

    private Runnable pollRunnable = new Runnable() {
        public void run() {
            pollAmplitude();
        }
    };
    /**
     * Example: a peak of 30000 divided by 600 gives 50, and 20 * log10(50) ≈ 33.98, sent as 33.
     * Peaks below 1200 give 0 or 1 after integer division and send 0, which avoids taking the log
     * of 0.
     */
    private void pollAmplitude() {
        if (recorder != null) {
            int amplitude = recorder.getMaxAmplitude() / amplitudeScale;
            int db = 0;
            if (amplitude > 1) {
                db = (int) (20 * Math.log10(amplitude));
            }
            if (amplitudeListener != null) {
                amplitudeListener.onAmplitude(db);
            }
            // The loop continues only while a recorder exists; stopRecording nulls it, which ends
            // the polling.
            handler.postDelayed(pollRunnable, pollIntervalMs);
        }
    }
    public int getState() {
        return state;
    }

    public File getOutputFile() {
        return outputFile;
    }
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * outputfileformat is a MediaRecorder output format constant. The setters run in the order
     * MediaRecorder requires: source, then output format, then encoder. prepare failure reports
     * INTERNAL_ERROR. start failure reports IN_CALL_RECORD_ERROR when the audio mode is in-call,
     * otherwise INTERNAL_ERROR. Both failure paths reset and release the recorder.
     */
    public void startRecording(int outputfileformat, String contextPath, Context context) {
        stopAll();
        if (this.outputFile == null) {
            try {
                String fileName = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
                this.outputFile = FileUtils.createFile(StoragePaths.RECORDING_CACHE_DIR + "record" + fileName + contextPath);
            } catch (IOException e) {
                notifyError(SDCARD_ACCESS_ERROR);
                return;
            }
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(outputfileformat);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            notifyError(INTERNAL_ERROR);
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isInCall = audioManager.getMode() == AudioManager.MODE_IN_CALL;
            if (isInCall) {
                notifyError(IN_CALL_RECORD_ERROR);
            } else {
                notifyError(INTERNAL_ERROR);
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        // Set only after start succeeds; stopRecording derives duration from it.
        startTime = System.currentTimeMillis();
        setState(RECORDING_STATE);
        pollAmplitude();
    }

    private void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        notifyState(this.state);
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Returns early when not recording. The recorder is always released and nulled afterwards,
     * even if stop throws.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stop fails when no audio was captured yet; the recorder is still released below.
        }
        recorder.release();
        recorder = null;
        // Whole seconds, truncated: 4999 ms of recording gives 4.
        duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
        setState(IDLE_STATE);
    }

    public void playFile() {
        startPlayback(outputFile.getAbsolutePath());
    }

    /**
     * Same sequence as the other player class: stop everything, prepare synchronously, and on
     * failure release the player and report a code. startTime is reset only on success.
     */
    public void startPlayback(String path) {
        stopAll();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            notifyError(INTERNAL_ERROR);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (IOException e) {
            notifyError(SDCARD_ACCESS_ERROR);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        startTime = System.currentTimeMillis();
        setState(PLAYING_STATE);
    }

    public void stopPlayback() {
        if (mediaPlayer == null)
            return;

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        setState(IDLE_STATE);
    }

    public void stopAll() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Any player error ends all activity and is reported as SDCARD_ACCESS_ERROR. Returning true
     * stops MediaPlayer from also calling onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopAll();
        notifyError(SDCARD_ACCESS_ERROR);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAll();
    }

    public void setRecorderListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setAmplitudeListener(AmplitudeListener listener) {
        this.amplitudeListener = listener;
    }
}
