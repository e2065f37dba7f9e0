// Plain stand-in for LAME's Android JNI wrapper, which no registry serves: the same static members,
// handing the MP3 encoding on to jump3r's LameEncoder.
package com.uraroji.garage.android.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * One static jump3r encoder and channel count, set by init, serve encode, flush and close, so init
 * must run first; encode packs the shorts as interleaved little-endian 16-bit PCM.
 */
public class SimpleLame {
    private static LameEncoder encoder;
    private static int channels;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
        AudioFormat source = new AudioFormat(inSamplerate, 16, outChannel, true, false);
        Map<String, Object> props = new HashMap<>();
        props.put(LameEncoder.P_BITRATE, outBitrate);
        props.put(LameEncoder.P_QUALITY, quality);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSamplerate, AudioSystem.NOT_SPECIFIED,
                outChannel, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, props);
        encoder = new LameEncoder(source, target);
        channels = outChannel;
    }

    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            p = putShort(pcm, p, bufferLeft[i]);
            if (channels == 2)
                p = putShort(pcm, p, bufferRight[i]);
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    private static int putShort(byte[] pcm, int p, short s) {
        pcm[p] = (byte) s;
        pcm[p + 1] = (byte) (s >> 8);
        return p + 2;
    }

    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        encoder.close();
    }
}
