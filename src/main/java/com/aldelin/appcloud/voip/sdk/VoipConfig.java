package com.aldelin.appcloud.voip.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.aldelin.appcloud.voip.sdk.codec.VideoDecoderProperty;
import com.aldelin.appcloud.voip.sdk.codec.VideoEncoderProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * What the call SDK needs from its host: the app key, the signalling and sniffer servers
 * (host:port), the addresses of the token server, of the message centre's send and call paths and
 * of the H5 call page, the ring timeouts, and optional pages of the host's own.
 */
public class VoipConfig {

    private String appKey;
    private String clientNameSpace;
    private String cmpServer;
    private String snifferServer;
    private String tokenServerURL;
    private String sendUrl;
    private String callServerUrl;
    private String h5ServerUrl;
    private long inviteTimeout = 60000;
    private long answerTimeout = 60000;
    private boolean useH5;
    private boolean useWhiteBoard;
    private Class<? extends Activity> customConversationPage;
    private Class<? extends Activity> customWaitingPage;
    private final List<VideoDecoderProperty> decoderProperties = new ArrayList<>();
    private final List<VideoEncoderProperty> encoderProperties = new ArrayList<>();

    public boolean isReady() {
        return !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(cmpServer) && !TextUtils.isEmpty(snifferServer);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getClientNameSpace() {
        return clientNameSpace;
    }

    public void setClientNameSpace(String clientNameSpace) {
        this.clientNameSpace = clientNameSpace;
    }

    public String getCmpServer() {
        return cmpServer;
    }

    public void setCmpServer(String cmpServer) {
        this.cmpServer = cmpServer;
    }

    public String getSnifferServer() {
        return snifferServer;
    }

    public void setSnifferServer(String snifferServer) {
        this.snifferServer = snifferServer;
    }

    public String getTokenServerURL() {
        return tokenServerURL;
    }

    public void setTokenServerURL(String tokenServerURL) {
        this.tokenServerURL = tokenServerURL;
    }

    public String getSendUrl() {
        return sendUrl;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public String getCallServerUrl() {
        return callServerUrl;
    }

    public void setCallServerUrl(String callServerUrl) {
        this.callServerUrl = callServerUrl;
    }

    public String getH5ServerUrl() {
        return h5ServerUrl;
    }

    public void setH5ServerUrl(String h5ServerUrl) {
        this.h5ServerUrl = h5ServerUrl;
    }

    /**
     * How long, in ms, an outgoing call rings before it ends unanswered.
     */
    public long getInviteTimeout() {
        return inviteTimeout;
    }

    public void setInviteTimeout(long inviteTimeout) {
        this.inviteTimeout = inviteTimeout;
    }

    /**
     * How long, in ms, an incoming call rings before it ends unanswered.
     */
    public long getAnswerTimeout() {
        return answerTimeout;
    }

    public void setAnswerTimeout(long answerTimeout) {
        this.answerTimeout = answerTimeout;
    }

    public boolean isUseH5() {
        return useH5;
    }

    public void setUseH5(boolean useH5) {
        this.useH5 = useH5;
    }

    public boolean isUseWhiteBoard() {
        return useWhiteBoard;
    }

    public void setUseWhiteBoard(boolean useWhiteBoard) {
        this.useWhiteBoard = useWhiteBoard;
    }

    public Class<? extends Activity> getCustomConversationPage() {
        return customConversationPage;
    }

    public void setCustomConversationPage(Class<? extends Activity> customConversationPage) {
        this.customConversationPage = customConversationPage;
    }

    public Class<? extends Activity> getCustomWaitingPage() {
        return customWaitingPage;
    }

    public void setCustomWaitingPage(Class<? extends Activity> customWaitingPage) {
        this.customWaitingPage = customWaitingPage;
    }

    /**
     * Hardware decoders to use; add to the list before init.
     */
    public List<VideoDecoderProperty> getDecoderProperties() {
        return decoderProperties;
    }

    /**
     * Hardware encoders to use; add to the list before init.
     */
    public List<VideoEncoderProperty> getEncoderProperties() {
        return encoderProperties;
    }
}
