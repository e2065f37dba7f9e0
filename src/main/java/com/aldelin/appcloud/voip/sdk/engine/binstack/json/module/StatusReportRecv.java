package com.aldelin.appcloud.voip.sdk.engine.binstack.json.module;

/**
 * The counters of one received video stream, as the connection's statistics give them.
 */
public class StatusReportRecv {
    public String googTrackId;
    public String googCodecName;
    public String googCurrentDelayMs;
    public String googDecodeMs;
    public String googFrameHeightReceived;
    public String googFrameRateDecoded;
    public String googFrameRateOutput;
    public String googFrameRateReceived;
    public String googFrameWidthReceived;
    public String packetsLost;
    public String packetsReceived;
}
