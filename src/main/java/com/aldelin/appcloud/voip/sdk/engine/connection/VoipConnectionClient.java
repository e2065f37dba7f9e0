/*
 * Wraps one WebRTC PeerConnection to a single remote user and drives the offer/answer and ICE
 * exchange, handing outward results (local SDP, local candidates, stats, errors, close) to a
 * VoipConnectionEvents callback. The constructor builds the connection at once. Callers then call
 * createOffer or createAnswer and feed remote data through setRemoteDescription and
 * addRemoteIceCandidate, while the two SDPObserver instances and PCObserver react to WebRTC
 * callbacks. Remote candidates are queued until the matching description step succeeds,
 * offerStatus gates which remote descriptions are accepted, and a timer sends ICE-restart offers
 * after a disconnect. Local and remote SDP pass through preferCodec, which reorders the configured
 * codec and injects bitrate lines.
 */
package com.aldelin.appcloud.voip.sdk.engine.connection;

import android.text.TextUtils;
import android.util.Log;

import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * Negotiates the peer connection with one remote user: creates offers and answers,
 * exchanges ICE candidates and reports connection events through {@link VoipConnectionEvents}.
 */
public class VoipConnectionClient {
    public String userID;

    private static final String TAG = "VoipConnectionClient";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    /**
     * Interval between ICE restart attempts in milliseconds: 10 * 1000 = 10 seconds, used as the
     * repeat period in startScheduleIce.
     */
    private static final long ICE_CONNECT_PERIOD=10*1000;

    private final PCObserver pcObserver = new PCObserver();
    /**
     * Both observers share the SDPObserver class; the flag tells onSetSuccess whether a local or a
     * remote description was just applied, which decides when the SDP is announced and when queued
     * candidates are drained.
     */
    private final SDPObserver localSdpObserver = new SDPObserver(true);
    private final SDPObserver remoteSdpObserver = new SDPObserver(false);

    private PeerConnection voipConnection;
    private LooperExecutor executor;
    private PeerConnectionFactory factory;
    private MediaStream mediaStream;
    private VoipConnectionEvents events;

    private MediaConstraints sdpMediaConstraints;
    /**
     * Holds remote candidates that arrive before the connection can accept them; non-null means
     * still queuing, and drainCandidates sets it to null so later candidates go straight to the
     * connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * Set by createOffer and createAnswer; onSetSuccess uses it to pick the initiator or answerer
     * branch.
     */
    private boolean isInitiator;
    /**
     * Last local description produced by onCreateSuccess after codec rewriting; createOffer
     * resends it while an offer is outstanding.
     */
    SessionDescription localSdp;
    /**
     * Stats polling timer; once it is non-null, getStats will not start a second one.
     */
    private Timer timer;

    // If the application is offer status
    private OfferStatus offerStatus = OfferStatus.DONE;

    // closing status
    private boolean isClosing = false;

    // is there an error?
    private boolean isError;
    /**
     * Forwards each stats batch from the polling timer to the events callback, tagged with this
     * connection's userID.
     */
    private StatsObserver statsObserver = new StatsObserver() {
        @Override
        public void onComplete(StatsReport[] reports) {
            events.onVoipConnectionStatsReady(userID, reports);
        }
    };

    /**
     * ICE restart timer, non-null only while restart attempts are scheduled after a DISCONNECTED
     * state; IceConnectTimes counts the offers it has sent.
     */
    private Timer IceTimer = null;
    private int IceConnectTimes = 0;

    /**
     * Voip connection initialization
     * @param userID id of the remote user
     * @param events Callback the establishment of the connection process
     * @param executor looper executor
     * @param factory The factory used to create the connection
     * @param mediaStream local {@link MediaStream}
     */
    VoipConnectionClient(String userID, VoipConnectionEvents events, LooperExecutor executor, PeerConnectionFactory factory,
                         MediaStream mediaStream) {
        this.userID = userID;
        this.events = events;
        this.executor = executor;
        this.factory = factory;
        this.mediaStream = mediaStream;
        // The peer connection is built immediately; if the factory is null it stays null and the
        // null checks in the later methods make them return early.
        createVoipConnectionInternal();
    }


    /**
     * Create a voip connection instance
     */
    private void createVoipConnectionInternal(){
        // A missing factory leaves voipConnection null and the candidate queue uncreated, so later
        // calls hit their null guards.
        if (factory == null || isError) {
            FinLog.e(TAG, "VoipConnectionFactory is not created");
            return;
        }
        FinLog.d(TAG,"Create voip connection.");
        // A fresh queue means remote candidates are held until drainCandidates runs after the
        // first qualifying successful description step.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();

        MediaConstraints pcConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement is passed as an optional constraint whose value is the
        // configured isSRTP flag rendered as "true" or "false".
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(VoipContext.ConfigParameter.isSRTP)));
        FinLog.d(TAG,"DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= "+String.valueOf(VoipContext.ConfigParameter.isSRTP));

        // turn server
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

        // The TURN server is added only when connectionMode is exactly "0"; any other value,
        // including null, leaves the ICE server list empty.
        if("0".equals(VoipContext.ConfigParameter.connectionMode))
            iceServers.add(new PeerConnection.IceServer("turn:turn.example:3478?transport=udp","TURN_USERNAME", "TURN_PASSWORD"));

        // TCP candidates are allowed, all media is bundled on one transport, RTCP is multiplexed
        // with RTP, candidates are gathered continually so restarts have fresh ones, and ECDSA
        // certificates are used.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.keyType = PeerConnection.KeyType.ECDSA;

        voipConnection = factory.createPeerConnection(configuration, pcConstraints, pcObserver);
        // Defaults to answerer; createOffer switches this to true before creating an offer.
        isInitiator = false;

        // Enables native WebRTC tracing at the default level to logcat each time a connection is
        // created.
        final EnumSet<Logging.TraceLevel> levels = EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT);
        Logging.enableTracing("logcat:", levels);
        FinLog.d(TAG,"voip connection created."+voipConnection);

        // Observers do not send the local stream
        if (VoipContext.ConfigParameter.userType == VoipEngine.UserType.Voip_User_Observer) {
            FinLog.i(TAG, "处于观察者模式，不传递本地视频流");
            return;
        }
        // Observer users return before this, so their connection receives remote media but sends
        // no local stream.
        voipConnection.addStream(mediaStream);
    }


    /**
     * Synchronized on this instance, the same monitor the stats TimerTask takes, so the connection
     * cannot be closed and nulled between the task's null check and its getStats call.
     */
    public synchronized void close() {
        closeInternal();
    }

    private void closeInternal() {
        // isClosing blocks re-entry while a close is in progress and is reset at the end, so a
        // later close call runs again and reports onVoipConnectionClosed again.
        if ((isClosing)) return;

        isClosing = true;

        // Stop the ICE restart schedule
        exitScheduleIce();

        // The stats timer is cancelled only inside this block, that is, only when a connection
        // exists; the local stream is detached before the connection is closed and dropped.
        if (voipConnection != null) {
            if(timer!=null) timer.cancel();
            FinLog.d(TAG, "trying to close voip connetion: " + voipConnection.getClass().toString());
            if (mediaStream != null)
                voipConnection.removeStream(mediaStream);
            voipConnection.close();
            voipConnection = null;
            FinLog.d(TAG, "voip connection closed.");
        }
        // The callback fires even when no connection existed, for example after creation returned
        // early.
        events.onVoipConnectionClosed(userID);
        isClosing = false;
    }

    /**
     * Starts at most one stats timer. It returns if a timer already exists or the connection is
     * missing; otherwise the first poll runs after 1 s and then every 1 s, each result going to
     * statsObserver. Called from onAddStream.
     */
    private void getStats() {
        if(timer!=null) return;
        if (voipConnection == null || isError) {
            return;
        }
        // Poll the connection statistics every second
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (VoipConnectionClient.this) {
                    // A false return from getStats is only logged; polling continues.
                    if (voipConnection != null && !voipConnection.getStats(statsObserver, null))
                        FinLog.e(TAG, "getStats() returns false!");
                }
            }
        }, 1000, 1000);
    }

    /**
     * Constraints used when creating an offer or answer;
     * OfferToReceiveVideo and OfferToReceiveAudio are mandatory,
     * so audio and video data are received
     * @param iceRestart whether an ICE restart is requested
     * @return the media constraints
     */
    private MediaConstraints getSdpMediaConstraints(boolean iceRestart) {
        // A new constraints object is built on every call and also kept in sdpMediaConstraints;
        // both receive flags are mandatory, and IceRestart is always present, "true" only for
        // restart offers from startScheduleIce.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (iceRestart)
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
        else
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "false"));
        return sdpMediaConstraints;
    }

    /**
     * Offer message to create the initiator
     */
    public void createOffer(boolean iceRestart) {
        if (voipConnection == null || isError) {
            return;
        }
        // While offerStatus is SENDING, the local offer is set but no remote description has been
        // applied, so the stored localSdp is re-sent instead of creating a new offer; the restart
        // timer also takes this path when an earlier offer is unanswered.
        if (offerStatus == OfferStatus.SENDING) {
            FinLog.e(TAG,"已经创建过Offer，本次不创建，再次发送！");
            events.onLocalDescription(userID,localSdp);
            return;
        }
        FinLog.d(TAG," Create OFFER");
        // Marks this side as initiator, so onSetSuccess announces the offer after the local set
        // and drains candidates after the remote answer is set.
        isInitiator = true;
        // The result arrives in localSdpObserver.onCreateSuccess, which rewrites it and sets it as
        // the local description.
        voipConnection.createOffer(localSdpObserver, getSdpMediaConstraints(iceRestart));
    }

    /**
     * Answer message to create the answerer
     */
    public void createAnswer() {
        if (voipConnection != null && !isError) {
            FinLog.d(TAG," create ANSWER");
            isInitiator = false;
             // WebRTC needs the remote offer applied first; onSetSuccess on the local answer then
             // sends it and drains queued candidates.
             voipConnection.createAnswer(localSdpObserver, getSdpMediaConstraints(false));
        }
    }

    /**
     * Add nodes
     * @param candidate ice节点
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // Runs on the executor; candidates arriving before drainCandidates are held, and later
        // ones are added to the connection at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (voipConnection != null && !isError) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        voipConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * Delete the currently required nodes
     * @param candidates ice candidates to remove
     */
    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (voipConnection == null || isError) {
                    return;
                }
                // Queued candidates are added first, so a removal never targets a candidate that
                // is still only queued.
                drainCandidates();
                voipConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * Set up remote sdp information
     * @param sdp sdp info
     */
    public void setRemoteDescription(SessionDescription sdp) {
        if (voipConnection == null || isError) {
            FinLog.e(TAG,"voipConnection == null，放弃本次设置");
            return;
        }
        // The guards follow offerStatus. With DONE (no outstanding offer), an ANSWER is dropped,
        // so a repeated or stray answer is ignored. With SENDING (our offer outstanding), an
        // incoming OFFER is dropped rather than applied over it.
        if (offerStatus == OfferStatus.DONE && sdp.type == SessionDescription.Type.ANSWER) {
            FinLog.e(TAG,"已经设置过一次SDP，放弃本次设置");
            return;
        }
        if (offerStatus == OfferStatus.SENDING && sdp.type == SessionDescription.Type.OFFER) {
            FinLog.e(TAG,"有未发送的OFFER SDP，放弃本次设置");
            return;
        }
        String sdpDescription = sdp.description;
        // set codecs
        sdpDescription = preferCodec(sdpDescription, VoipContext.ConfigParameter.connectionCodecs, false);
        FinLog.d(TAG, "Set remote SDP:" + sdpDescription.toString());
        SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
        // The outcome arrives in remoteSdpObserver; offerStatus becomes DONE as soon as the call
        // is issued, not when it succeeds.
        voipConnection.setRemoteDescription(remoteSdpObserver, sdpRemote);
        offerStatus = OfferStatus.DONE;
    }


    /**
     * VoipConnection error reporting
     * @param errorMessage error report
     */
    private void reportError(final String errorMessage) {
        // Always logs; the callback fires only while isError is false.
        FinLog.e(TAG, "voip connection error: " + errorMessage);
        if(!isError)
            events.onVoipConnectionError(userID, errorMessage);
    }

    /**
     * Added node information
     */
    private void drainCandidates() {
        // Adds queued candidates in arrival order, then nulls the queue, so the body runs at most
        // once per connection. Example: three candidates queued before the answer give three
        // addIceCandidate calls here, and every later candidate is added directly.
        if (queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                voipConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Voip link connection event observer
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // WebRTC calls the observer on its own threads; local candidates and removals are
            // posted to the executor before being reported with this connection's userID.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(userID, candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidatesRemoved(userID, candidates);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            FinLog.d(TAG,"SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            FinLog.e(TAG,"IceConnectionState: " + newState);
            // CONNECTED stops any ICE-restart schedule. DISCONNECTED starts one, replacing any
            // that is running, which sends restart offers and finally rejoins the channel. Other
            // states are only logged.
            if(newState == PeerConnection.IceConnectionState.CONNECTED)
                exitScheduleIce();//Ice connected
            else if(newState == PeerConnection.IceConnectionState.DISCONNECTED)
                startScheduleIce();//Ice disconnected
            else if(newState == PeerConnection.IceConnectionState.FAILED)
                ;
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            FinLog.d(TAG,"IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            FinLog.d(TAG,"IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            // Handled on the main thread because it touches video views; the stream label, not the
            // userID field, names the user in onIceConnected and in the view lookup.
            executor.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (voipConnection == null || isError) {
                        return;
                    }
                    // Streams with more than one audio or video track are reported as errors, not
                    // counted as connected and not rendered.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream);
                        return;
                    }

                    // start getStats
                    getStats();
                    String userid = stream.label();
                    FinLog.d(TAG,"onAddStream!!  userid == " + userid);
                    events.onIceConnected(userid);

                    // use userid to set the corresponding video on viewrenderer
                    if (stream.videoTracks.size() == 1) {
                        // Streams without video skip this; a single video track is attached to the
                        // view registered for the stream label.
                        VideoTrack videoTrack = stream.videoTracks.get(0);
                        FinLog.d(TAG,"onAddStream!!  videoTrack == " + videoTrack);

                        // setVideoTrack
                        VoipVideoViewManager.getInstance().setVideoTrack(userid, videoTrack);
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            FinLog.i(TAG, "onRemoveStream -- userId == " + stream.label());
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // Any data channel opened by the peer is reported as an error, and the channel is not
            // kept.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
        }

        @Override
        public void onRenegotiationNeeded() {
            // nothing to do
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // do nothing for this method
        }
    }

    /**
     * SDP Protocol observer
     */
    private class SDPObserver implements SdpObserver {

        /**
         * True for the observer passed to createOffer, createAnswer and setLocalDescription; false
         * for the one passed to setRemoteDescription.
         */
        private boolean isSetLocal = false;

        public SDPObserver(boolean isSetLocal) {
            this.isSetLocal = isSetLocal;
        }

        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Only the local observer is passed to the create calls, so this handles a new local
            // offer or answer; the codec rewrite is skipped in audio-only mode.
            String sdpDescription = origSdp.description;
            // audio only
            if (!VoipContext.ConfigParameter.isAudioOnly)
                sdpDescription = preferCodec(sdpDescription, VoipContext.ConfigParameter.connectionCodecs, false);

            // Stored even when the connection is gone, so createOffer can resend it; the set
            // result returns to this same observer with isSetLocal true.
            localSdp = new SessionDescription(origSdp.type, sdpDescription);
            if (voipConnection != null && !isError) {
                FinLog.d(TAG, "Set local SDP from " + localSdp.type);
                voipConnection.setLocalDescription(localSdpObserver, localSdp);
            }
        }

        @Override
        public void onSetSuccess() {
            if (voipConnection == null || isError) {
                return;
            }
            // For the initiator, setting the local offer sends it and marks offerStatus SENDING
            // until setRemoteDescription takes the answer, and setting the remote answer drains
            // queued candidates. For the answerer, setting the local answer sends it and then
            // drains candidates, and setting the remote offer is only logged, so candidates stay
            // queued until the answer is set.
            if (isInitiator) {
                // The local sdp setting initiator sends an offer
                if (isSetLocal) {
                    FinLog.d(TAG, "Local SDP set succesfully");
                    events.onLocalDescription(userID, localSdp);
                    offerStatus = OfferStatus.SENDING;
                    // The remote sdp setting initiator participates in answer
                } else {
                    FinLog.d(TAG, "Remote SDP set succesfully");
                    drainCandidates();
                }
            } else {
                // Local sdp setting participants send out answers
                if (isSetLocal) {
                    FinLog.d(TAG, "Local SDP set succesfully");
                    events.onLocalDescription(userID, localSdp);

                    drainCandidates();
                    // The remote sdp setting participant responds to answer
                } else {
                    FinLog.d(TAG, "Remote SDP set succesfully");
                }
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            // Both failures go through reportError, which suppresses the callback once isError is
            // set.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }

    /**
     * SENDING means a local offer has been set and sent and no remote description has been applied
     * since; DONE is the initial state and covers every other case.
     */
    enum OfferStatus {
        SENDING, DONE
    }

    /**
     * Restarts the schedule from scratch: the first tick comes after 1 s, then one every 10 s.
     * Each tick with fewer than three attempts sends an ICE-restart offer. The fourth tick cancels
     * the timer, resets the counter, drops the signaling connection and rejoins the channel.
     * Example: a disconnect at t=0 gives restart offers at 1, 11 and 21 s and a rejoin at 31 s.
     */
    private void startScheduleIce(){
        try{
            if(IceTimer!=null) exitScheduleIce();

            IceTimer = new Timer();
            IceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(IceConnectTimes<3) {
                        createOffer(true);
                        IceConnectTimes++;
                    }
                    else{
                        exitScheduleIce();
                        IceConnectTimes=0;
                        // ICE restarts exhausted: disconnect signaling and rejoin the channel
                        VoipContext.getInstance().getSignalManager().disConnect();

                        VoipContext.getInstance().getSignalManager().reJoinChannel();
                    }
                }
            },1*1000,ICE_CONNECT_PERIOD);
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Does nothing when no schedule is running; called on CONNECTED, on close and when attempts
     * are exhausted.
     */
    private void exitScheduleIce(){
        if(IceTimer==null) return;

        IceTimer.cancel();
        IceTimer=null;
    }


    /**
     * Moves the payload type of the given codec to the front of the media description line
     * and adds bitrate settings to the sdp
     * @param sdpDescription Local sdp
     * @param codec video codec format
     * @param isAudio whether the audio media description is used
     * @return Processed sdp information
     */
    private String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String [] lines = sdpDescription.split("\r\n");
        // If splitting on CRLF yields a single line, the text is re-split on bare LF and rebuilt
        // with CRLF so the loop below sees separate lines.
        if (lines.length == 1) {
            // Fall back to lines separated by a bare newline
            String[] newlineLines = sdpDescription.split("\n");
            if (newlineLines.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < newlineLines.length; i++) {
                    sb.append(newlineLines[i]).append("\r\n");
                }
                sdpDescription = sb.toString();
                lines = sdpDescription.split("\r\n");
            }
        }
        // Matches rtpmap lines for the codec with one or more /number parts. For example, with
        // codec H264 the line "a=rtpmap:100 H264/90000" gives payload type 100. The codec text
        // becomes part of the regex as given.
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");

        String mediaDescription = "m=video ";
        if (isAudio)
            mediaDescription = "m=audio ";
        // Both templates hold %s placeholders until the codec's rtpmap line is found. Before that,
        // the transport-cc prefix contains a literal %s and matches no line, so bitrate lines are
        // added only to transport-cc lines that come after the rtpmap line.
        String transport_cc = "a=rtcp-fb:%s transport-cc";
        String codecRate = "\r\na=fmtp:%s x-google-min-bitrate=%d; x-google-start-bitrate=%d";
        int mLineIndex = -1;
        String codecPayloadType = null;
        for (int i = 0; i < lines.length; ++i) {
            // Records the m-line index and skips the other checks for that line; a later m-line of
            // the same kind would replace the index.
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            } else if (lines[i].startsWith(transport_cc)) {
                // Example for payload 100 with minRate 300: "a=rtcp-fb:100 transport-cc" gains a
                // following line "a=fmtp:100 x-google-min-bitrate=300;
                // x-google-start-bitrate=300".
                if(codecPayloadType != null){
                    lines[i] = lines[i] + codecRate;
                }
            }

            // Each line starting with a=mid:video gets a bandwidth line b=AS:<maxRate> right after
            // it.
            if(lines[i].startsWith("a=mid:video")){
                lines[i] += String.format("\r\nb=AS:%d", VoipContext.ConfigParameter.maxRate);
            }

            if (lines[i].startsWith("a=candidate")) {
                FinLog.d(TAG, lines[i]);
            }

            // Lines containing extmap:5 are blanked here and dropped when the lines are rejoined,
            // since empty lines are skipped.
            if(lines[i].contains("extmap:5"))
                lines[i]="";

            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecPayloadType = codecMatcher.group(1);
                transport_cc = String.format(transport_cc, codecPayloadType);
                // The start bitrate is minRate raised to at least 100, while the min bitrate is
                // minRate unchanged; for example, minRate 50 gives min 50 and start 100. Once
                // formatted, the templates hold no placeholders, so a second matching rtpmap
                // changes only codecPayloadType.
                int minRate = VoipContext.ConfigParameter.minRate >= 100 ? VoipContext.ConfigParameter.minRate : 100;
                codecRate = String.format(codecRate, codecPayloadType,VoipContext.ConfigParameter.minRate, minRate);

            }
        }

        // Failure paths still rejoin without empty lines, so the extmap and b=AS edits survive,
        // but they skip the m-line reorder and the VP9 rename below.
        if(mLineIndex==-1||codecPayloadType == null){
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (TextUtils.isEmpty(line))
                    continue;
                sb.append(line).append("\r\n");
            }
            sdpDescription = sb.toString();
        }
        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }

        if (codecPayloadType == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        FinLog.d(TAG, "Found " + codec + " rtpmap " + codecPayloadType + ", prefer at "
                + lines[mLineIndex]);
        // Keeps the first three fields (media, port, protocol), puts the payload type first and
        // drops its other occurrence. For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100" becomes
        // "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97". Lines with three fields or fewer are left
        // unchanged.
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecPayloadType);
            for (; origPartIndex < origLineParts.length; ++origPartIndex) {
                if (!origLineParts[origPartIndex].equals(codecPayloadType)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Rebuilt with CRLF after every line, including the last, skipping blanked lines.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (TextUtils.isEmpty(line))
                continue;
            newSdpDescription.append(line).append("\r\n");
        }

        String newSdp = newSdpDescription.toString();
        // An rtpmap entry naming VP9 on payload type 98 is renamed to H264 in the final text.
        newSdp = newSdp.replace("rtpmap:98 VP9","rtpmap:98 H264");
        return newSdp;
    }

    /**
     * Returns the index of the first m=audio or m=video line, or -1 if there is none.
     */
    private static int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescription)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins the items with the delimiter and, if requested, adds one after the last item too; an
     * empty input gives "" even with delimiterAtEnd.
     */
    private static String joinString(
            Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
        Iterator<? extends CharSequence> iter = s.iterator();
        if (!iter.hasNext()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next());
        }
        if (delimiterAtEnd) {
            buffer.append(delimiter);
        }
        return buffer.toString();
    }

    /**
     * Keeps the first three fields, then the preferred types in their given order, then the
     * remaining types in their original order with the preferred ones removed. For example,
     * preferred [100, 102] on "m=video 9 P 96 100 97 102" gives "m=video 9 P 100 102 96 97".
     * Returns null for a line with three fields or fewer.
     */
    private static String movePayloadTypesToFront(
            List<String> preferredPayloadTypes, String mLine) {
        // The format of mLine is "m=<media> <port> <proto> <fmt> ...".
        final List<String> origLineParts = Arrays.asList(mLine.split(" "));
        if (origLineParts.size() <= 3) {
            Log.e(TAG, "Wrong SDP media description format: " + mLine);
            return null;
        }
        List<String> header = origLineParts.subList(0, 3);
        List<String> unpreferredPayioadTypes =
                new ArrayList<String>(origLineParts.subList(3, origLineParts.size()));
        unpreferredPayioadTypes.removeAll(preferredPayloadTypes);
        // Reconstruct the line with |prefferedPayloadTypes| moved to the beginning of the payload
        // types.
        List<String> newLineParts = new ArrayList<String>();
        newLineParts.addAll(header);
        newLineParts.addAll(preferredPayloadTypes);
        newLineParts.addAll(unpreferredPayioadTypes);
        return joinString(newLineParts, " ", /* delimiterAtEnd */ false);
    }

    /**
     *
     * @param sdpDescription sdp content
     * @param codec codec name
     * @param isAudio audio or video
     * @return sdp content
     */
    private static String preferCodec_new(String sdpDescription, String codec, boolean isAudio) {
        // Unlike preferCodec, this moves every matching payload type to the front, makes no other
        // edits except the VP9 rename, has no bare-LF fallback, and returns the input unchanged
        // when there is no m-line or no match.
        final String[] lines = sdpDescription.split("\r\n");
        final int mLineIndex = findMediaDescriptionLine(isAudio, lines);
        if (mLineIndex == -1) {
            Log.w(TAG, "No mediaDescription line, so can't prefer " + codec);
            return sdpDescription;
        }
        // A list with all the payload types with name |codec|, stored as strings.
        List<String> codecPayloadTypes = new ArrayList<String>();
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern p = Pattern.compile(pattern);
        for (int i = 0; i < lines.length; ++i) {
            Matcher m = p.matcher(lines[i]);
            if (m.matches()) {
                codecPayloadTypes.add(m.group(1));
            }
        }
        if (codecPayloadTypes.isEmpty()) {
            Log.w(TAG, "No payload types with name " + codec);
            return sdpDescription;
        }

        String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
        if (newMLine == null) {
            return sdpDescription;
        }
        Log.d(TAG, "Change media description from: " + lines[mLineIndex] + " to " + newMLine);
        lines[mLineIndex] = newMLine;
        // Rejoined with CRLF after every line, including the last.
        String newSdpDescription = joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
        newSdpDescription = newSdpDescription.replace("rtpmap:98 VP9","rtpmap:98 H264");
        return newSdpDescription;
    }

}
