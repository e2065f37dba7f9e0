/*
 * Encodes queued PCM sample chunks to MP3 with SimpleLame on a dedicated handler thread and
 * appends the bytes to one file. Producers call queueSamples, which stores copies in a
 * synchronized list so it can run on a different thread from the encoding calls. Each periodic
 * notification from an AudioRecord encodes at most one queued chunk. stopEncoding posts message 1,
 * on which the thread drains the rest of the queue, flushes the encoder, closes the file and
 * SimpleLame, then quits its looper. start must run before getHandler or stopEncoding, because the
 * handler is only created there. One mp3Buffer is reused for every encode and for the final flush.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LameEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private EncodeHandler handler;
    private FileOutputStream outputStream;
    private byte[] mp3Buffer;
    private List<AudioChunk> pendingChunks = Collections.synchronizedList(new ArrayList<AudioChunk>());

    public LameEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        this.outputStream = new FileOutputStream(file);
        // The size grows with the samples per chunk. For example, a bufferSize of 4096 gives 7200
        // + 4096 * 2 * 1.25 = 17440 bytes.
        this.mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];

    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to this thread's queue and not the caller's.
        this.handler = new EncodeHandler(getLooper(), this);
    }

    private void checkHandler() {
        if (handler == null)
            throw new IllegalStateException();
    }

    public void stopEncoding() {
        checkHandler();
        // message 1: drain the queue, flush and quit
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onMarkerReached(AudioRecord arg0) {
    }

    public Handler getHandler() {
        checkHandler();
        return handler;
    }

    @Override
    public void onPeriodicNotification(AudioRecord arg0) {
        encodePending();
    }

    /**
     * Returns the sample count of the chunk it encoded, or 0 when the queue is empty.
     * handleMessage loops on this result to drain the queue. A chunk queued with count 0 also
     * returns 0.
     */
    private int encodePending() {
        if (pendingChunks.size() > 0) {
            AudioChunk chunk = pendingChunks.remove(0);
            short[] data = chunk.getSamples();
            int readCount = chunk.getLength();
            // The same array is given as both channels. A failed write is only printed, and the
            // chunk still counts as consumed.
            int encLen = SimpleLame.encode(data, data, readCount, mp3Buffer);
            if (encLen > 0) {
                try {
                    outputStream.write(mp3Buffer, 0, encLen);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return readCount;
        } else {
            return 0;
        }
    }

    /**
     * The finally block closes the stream and SimpleLame even when the write fails, so this must
     * be the last encoder call.
     */
    private void flushEncoder() {
        int flushResult = SimpleLame.flush(mp3Buffer);
        try {
            if (flushResult > 0) {
                outputStream.write(mp3Buffer, 0, flushResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SimpleLame.close();
        }
    }

    public void queueSamples(short[] samples, int count) {
        AudioChunk chunk = new AudioChunk(samples, count);
        pendingChunks.add(chunk);
    }

    private static class EncodeHandler extends Handler {
        private LameEncodeThread encodeThread;

        public EncodeHandler(Looper looper, LameEncodeThread encodeThread) {
            super(looper);
            this.encodeThread = encodeThread;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    while (encodeThread.encodePending() > 0) {
                    }
                    // Drops any other pending messages and callbacks before the encoder and file
                    // are closed.
                    this.removeCallbacksAndMessages(null);

                    encodeThread.flushEncoder();
                    // Ending the looper lets this HandlerThread finish.
                    getLooper().quit();
                    break;
            }
        }
    }

    private class AudioChunk {
        private short[] samples;
        private int length;

        public AudioChunk(short[] samples, int count) {
            // The copy lets the caller reuse its read buffer while the chunk waits in the queue.
            this.samples = samples.clone();
            this.length = count;
        }

        public short[] getSamples() {
            return samples;
        }

        public int getLength() {
            return length;
        }
    }

}
