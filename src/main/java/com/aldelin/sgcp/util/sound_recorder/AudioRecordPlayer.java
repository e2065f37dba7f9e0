/*
 * Records mono 16-bit microphone audio at 44100 Hz and plays files back through MediaPlayer.
 * startRecording creates a timestamped output file when none is set, then initRecorder builds the
 * AudioRecord and a LameEncodeThread bound to that file. A background reader thread loops until
 * stopRecording clears the recording flag, passing each block of samples to the encoder. When the
 * loop ends, that thread stops and releases the AudioRecord and calls stopEncoding. State changes
 * and error codes go to an optional StateListener, and starting playback calls stopAll first,
 * which ends any recording.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.file.FileUtils;
import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecordPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public interface StateListener {
        public abstract void onStateChanged(int state);

        public abstract void onError(int error);
    }

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;

    public static interface RecordCallback {
    }

    private RecordCallback callback = null;

    /**
     * Fixed at 16-bit so that each sample fits one element of the short[] read buffer.
     */
    private static final PcmFormat format = PcmFormat.PCM_16BIT;

    /**
     * Volatile because the reader thread compares this field with the AudioRecord it captured, and
     * leaves its loop once a newer session has replaced it.
     */
    private volatile AudioRecord audioRecord = null;
    private short[] audioBuffer;
    private int bufferSize;
    private LameEncodeThread encoder;
    /**
     * Volatile flag checked by the reader thread on every pass; stopRecording clears it to end the
     * loop.
     */
    private volatile boolean recording = false;
    /**
     * Root-mean-square level of the last block read, written from the reader thread.
     */
    private int currentVolume;

    private MediaPlayer mediaPlayer = null;
    private long playStartTime = 0;

    int state = IDLE_STATE;
    private StateListener listener = null;
    private File outputFile;

    public AudioRecordPlayer() {
        super();
    }

    private void notifyStateChanged(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Returns at once if a recording is already running. contextPath is appended to the generated
     * name, so it carries the extension. If the file cannot be created, SDCARD_ACCESS_ERROR is
     * reported and nothing is recorded.
     */
    public void startRecording(String contextPath, Context context)
            throws FileNotFoundException {
        if (recording) {
            return;
        }
        if (this.outputFile == null) {
            try {
                String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                        .format(new Date());
                this.outputFile = FileUtils
                        .createFile(StoragePaths.RECORDING_CACHE_DIR
                                + "record" + fileName + contextPath);
            } catch (IOException e) {
                notifyError(AudioRecordPlayer.SDCARD_ACCESS_ERROR);
                return;
            }
        }

        // Set before the thread starts so the loop's first check passes.
        recording = true;
        initRecorder();
        audioRecord.startRecording();
        // Copies the session's objects into final fields, so a later startRecording that reassigns
        // the instance fields cannot redirect this loop to another recorder or encoder.
        new Thread() {
            private final AudioRecord record = audioRecord;
            private final LameEncodeThread enc = encoder;
            private final short[] buf = audioBuffer;
            private final int size = bufferSize;

            @Override
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (recording && record == audioRecord) {
                    int bytes = record.read(buf, 0, size);
                    // Only positive counts are forwarded; zero or a negative error result is
                    // skipped and the loop reads again.
                    if (bytes > 0) {
                        enc.queueSamples(buf, bytes);
                        updateVolume(buf, bytes);
                    }
                }

                record.stop();
                record.release();
                // Clears the shared field only if no newer session has already replaced it.
                if (audioRecord == record) {
                    audioRecord = null;
                }
                enc.stopEncoding();
            }

            // Mean of the squared samples, then its square root; for samples 3 and -4 that is
            // sqrt((9+16)/2) ≈ 3.54, stored as 3. A squared short is at most 2^30, so the int
            // product cannot overflow.
            private void updateVolume(short[] buf, int len) {
                double sum = 0;
                for (int i = 0; i < len; i++) {
                    sum += buf[i] * buf[i];
                }
                if (len > 0) {
                    currentVolume = (int) Math.sqrt(sum / len);
                }
            }
        }.start();

        setState(RECORDING_STATE);
    }

    /**
     * Listeners are told only about real transitions; repeating the current state is ignored.
     */
    private void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        notifyStateChanged(this.state);
    }

    /**
     * Only signals the reader thread; the AudioRecord is stopped and released later on that
     * thread, while the state is set to idle at once.
     */
    public void stopRecording() {
        recording = false;
        setState(IDLE_STATE);
    }

    /**
     * Example of the rounding: a minimum of 3584 bytes gives 1792 frames; 1792 % 160 = 32, so 128
     * frames are added to make 1920, and bufferSize becomes 3840 bytes.
     */
    private void initRecorder() throws FileNotFoundException {
        final int minBufferSize = AudioRecord.getMinBufferSize(
                44100, AudioFormat.CHANNEL_IN_MONO,
                format.getEncoding());
        bufferSize = minBufferSize;
        int bytesPerFrame = format.getBytesPerSample();
        int frameSize = bufferSize / bytesPerFrame;
        // Round the buffer up to a whole number of 160-frame notification periods
        if (frameSize % 160 != 0) {
            frameSize += (160 - frameSize % 160);
            bufferSize = frameSize * bytesPerFrame;
        }

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                format.getEncoding(), bufferSize);

        // The array length equals bufferSize, a byte count, and the reader thread asks for up to
        // that many shorts per read.
        audioBuffer = new short[bufferSize];
        SimpleLame.init(44100, 1, 44100, 32, 7);

        // The encoder is started before its handler is given to AudioRecord, which then sends it
        // position updates every 160 frames.
        encoder = new LameEncodeThread(outputFile, audioBuffer.length);
        encoder.start();
        audioRecord.setRecordPositionUpdateListener(encoder,
                encoder.getHandler());
        audioRecord
                .setPositionNotificationPeriod(160);
    }

    /**
     * Needs outputFile to be set, either by setOutputFile or by an earlier startRecording.
     */
    public void playFile() {
        startPlayback(outputFile.getAbsolutePath());
    }

    /**
     * Calls stopAll first, so only one player or recorder is active. prepare runs synchronously.
     * On failure the player is released and an error code is reported; playStartTime and
     * PLAYING_STATE are set only on success.
     */
    public void startPlayback(String path) {
        stopAll();

        mediaPlayer = new MediaPlayer();
        try {
            Log.d("test", "path:"+path);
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
        playStartTime = System.currentTimeMillis();
        setState(PLAYING_STATE);
    }

    /**
     * Does nothing when no player exists, so stopAll is cheap when idle.
     */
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
     * Every player error is reported as SDCARD_ACCESS_ERROR. Returning true marks it handled, so
     * MediaPlayer does not also call onCompletion.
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
}
