package com.aldelin.appcloud.voip.sdk.codec;

/**
 * A hardware video encoder the engine may use: the prefix of its codec name, the lowest Android
 * SDK it works on and how its bitrate is to be adjusted.
 */
public class VideoEncoderProperty {
    private final String codecPrefix;
    private final int minSDKVer;
    private final int bitrateAdjustmentType;

    public VideoEncoderProperty(String codecPrefix, int minSDKVer, int bitrateAdjustmentType) {
        this.codecPrefix = codecPrefix;
        this.minSDKVer = minSDKVer;
        this.bitrateAdjustmentType = bitrateAdjustmentType;
    }

    public String getCodecPrefix() {
        return codecPrefix;
    }

    public int getMinSDKVer() {
        return minSDKVer;
    }

    public int getBitrateAdjustmentType() {
        return bitrateAdjustmentType;
    }
}
