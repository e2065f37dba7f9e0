package com.aldelin.appcloud.voip.sdk.codec;

/**
 * A hardware video decoder the engine may use, named by the prefix of its codec name (e.g.
 * "OMX.qcom.").
 */
public class VideoDecoderProperty {
    private final String codecPrefix;

    public VideoDecoderProperty(String codecPrefix) {
        this.codecPrefix = codecPrefix;
    }

    public String getCodecPrefix() {
        return codecPrefix;
    }
}
