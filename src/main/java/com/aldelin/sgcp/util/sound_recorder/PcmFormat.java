/*
 * Pairs each PCM sample width in bytes with its AudioFormat encoding constant, so buffer sizing
 * and AudioRecord setup come from one value.
 */
package com.aldelin.sgcp.util.sound_recorder;

import android.media.AudioFormat;

public enum PcmFormat {
    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);
    private int bytesPerSample;
    private int encoding;

    private PcmFormat(int bytesPerSample, int encoding) {
        this.bytesPerSample = bytesPerSample;
        this.encoding = encoding;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getEncoding() {
        return encoding;
    }
}
