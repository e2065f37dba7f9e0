package com.aldelin.appcloud.voip.sdk.engine.binstack.json.module;

/**
 * The counters of the sent video stream, as the connection's statistics give them.
 */
public class StatusReportSend {
    public String googCodecName;
    public String googAvgEncodeMs;
    public String googFrameHeightInput;
    public String googFrameHeightSent;
    public String googFrameRateSent;
    public String googFrameWidthInput;
    public String googFrameWidthSent;
    public String googFrameRateInput;
    public String packetsLost;
    public String packetsSent;

    /**
     * Clears what describes the stream; the packet counters stay, so the next report's loss rate
     * can be taken against them.
     */
    public void reset() {
        googCodecName = null;
        googAvgEncodeMs = null;
        googFrameHeightInput = null;
        googFrameHeightSent = null;
        googFrameRateSent = null;
        googFrameWidthInput = null;
        googFrameWidthSent = null;
        googFrameRateInput = null;
    }
}
