// Stands in for WebRTC's PeerConnection (WebRTC's native library can't run here); a plain
// stand-in without media: it writes offers and answers that name the local streams and tracks,
// reads the remote streams out of the remote description and hands them to the observer, offers
// one host candidate per media section, and counts the connection as connected once the offer and
// answer are both applied and a remote candidate has arrived. Observer calls run on the factory's
// signalling thread, in the order the calls were made.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike WebRTC, no network or media is involved here: nothing in this class reads an
 * RTCConfiguration, whose ICE servers and policies WebRTC uses to gather candidates.
 */
public class PeerConnection {

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public enum TcpCandidatePolicy {ENABLED, DISABLED}

    public enum BundlePolicy {BALANCED, MAXBUNDLE, MAXCOMPAT}

    public enum RtcpMuxPolicy {NEGOTIATE, REQUIRE}

    public enum ContinualGatheringPolicy {GATHER_ONCE, GATHER_CONTINUALLY}

    public enum KeyType {RSA, ECDSA}

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final AtomicLong SESSIONS = new AtomicLong(System.nanoTime() & 0xffffffL);
    private static final Pattern SSRC = Pattern.compile("^a=ssrc:\\d+ msid:(\\S+) (\\S+)$");

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final long sessionId = SESSIONS.incrementAndGet();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private int version;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.signalling(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("PeerConnection is closed");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(constraints)));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.signalling(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("Called in wrong state: " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(constraints)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.signalling(() -> {
            SignalingState next = nextState(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignaling(next);
            sdpObserver.onSetSuccess();
            // Candidates are gathered only on the first local description, at once and on this
            // thread, one fixed loopback host candidate per a=mid line; WebRTC gathers real
            // addresses from the network and ICE servers, later.
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                int index = 0;
                for (String line : sdp.description.split("\r?\n")) {
                    if (line.startsWith("a=mid:")) {
                        observer.onIceCandidate(new IceCandidate(line.substring(6).trim(), index++,
                                "candidate:" + sessionId + " 1 udp 2122260223 127.0.0.1 9 typ host"));
                    }
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.signalling(() -> {
            SignalingState next = nextState(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignaling(next);
            readRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * Waits for the calls made before it, as WebRTC does; false while no remote description is set.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        return factory.invoke(() -> {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
            connectIfReady();
            return true;
        });
    }

    public boolean removeIceCandidates(final IceCandidate[] candidates) {
        factory.signalling(() -> {
            for (IceCandidate candidate : candidates) {
                remoteCandidates.removeIf(known -> known.sdp.equals(candidate.sdp));
            }
        });
        return true;
    }

    /**
     * Only video tracks get a report, and every counter in it is the fixed text 0, unlike WebRTC,
     * whose reports hold measured values for audio and video.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (signalingState == SignalingState.CLOSED) {
            return false;
        }
        factory.signalling(() -> {
            List<StatsReport> reports = new ArrayList<>();
            synchronized (localStreams) {
                for (MediaStream stream : localStreams) {
                    for (VideoTrack video : stream.videoTracks) {
                        reports.add(ssrcReport(video, "packetsSent"));
                    }
                }
            }
            for (MediaStream stream : remoteStreams.values()) {
                for (VideoTrack video : stream.videoTracks) {
                    reports.add(ssrcReport(video, "packetsReceived"));
                }
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void close() {
        factory.signalling(() -> {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            changeSignaling(SignalingState.CLOSED);
            changeIce(IceConnectionState.CLOSED);
            remoteStreams.clear();
        });
    }

    /**
     * Only closes; WebRTC's dispose also disposes the local streams and frees its native objects.
     */
    public void dispose() {
        close();
    }

    /**
     * A PRANSWER description gives null here and so ends in onSetFailure, whereas WebRTC accepts
     * provisional answers and enters the HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER state.
     */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER) {
            boolean allowed = signalingState == SignalingState.STABLE
                    || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
            return allowed ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
        }
        if (type == SessionDescription.Type.ANSWER) {
            return signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                    ? SignalingState.STABLE : null;
        }
        return null;
    }

    private void changeSignaling(SignalingState next) {
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    private void changeIce(IceConnectionState next) {
        if (next != iceConnectionState) {
            iceConnectionState = next;
            observer.onIceConnectionChange(next);
        }
    }

    /**
     * CONNECTED is reached with no connectivity check: a stable state, both descriptions and one
     * stored remote candidate are enough, where WebRTC connects only after a candidate pair
     * succeeds.
     */
    private void connectIfReady() {
        if (signalingState == SignalingState.STABLE && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty() && iceConnectionState == IceConnectionState.NEW) {
            changeIce(IceConnectionState.CHECKING);
            observer.onIceConnectionReceivingChange(true);
            changeIce(IceConnectionState.CONNECTED);
        }
    }

    /**
     * The text has no ICE username, password or DTLS fingerprint lines, which WebRTC's
     * descriptions carry.
     */
    private String writeSdp(MediaConstraints constraints) {
        List<MediaStream> streams;
        synchronized (localStreams) {
            streams = new ArrayList<>(localStreams);
        }
        StringBuilder labels = new StringBuilder();
        StringBuilder audio = new StringBuilder();
        StringBuilder video = new StringBuilder();
        int ssrc = 1000;
        for (MediaStream stream : streams) {
            labels.append(' ').append(stream.label());
            for (AudioTrack track : stream.audioTracks) {
                audio.append("a=ssrc:").append(ssrc++).append(" msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                video.append("a=ssrc:").append(ssrc++).append(" msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(++version).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=group:BUNDLE audio video\r\na=msid-semantic: WMS").append(labels).append("\r\n");
        if (audio.length() > 0 || !"false".equals(constraints.get("OfferToReceiveAudio"))) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n");
            sdp.append("a=rtpmap:111 opus/48000/2\r\n").append(audio);
        }
        if (video.length() > 0 || !"false".equals(constraints.get("OfferToReceiveVideo"))) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n");
            sdp.append("a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000\r\n");
            sdp.append("a=rtcp-fb:100 transport-cc\r\n").append(video);
        }
        return sdp.toString();
    }

    /**
     * Streams are found only through a=ssrc msid lines, and a stream whose label is already known
     * keeps its old tracks, so a track added to it later raises no onAddTrack, as WebRTC would.
     */
    private void readRemoteStreams(String description) {
        Map<String, MediaStream> described = new LinkedHashMap<>();
        String media = "";
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media = line.substring(2, line.indexOf(' '));
            }
            Matcher ssrc = SSRC.matcher(line.trim());
            if (ssrc.matches()) {
                String label = ssrc.group(1);
                MediaStream stream = described.computeIfAbsent(label,
                        known -> remoteStreams.containsKey(known) ? remoteStreams.get(known) : new MediaStream(known));
                if (!remoteStreams.containsKey(label)) {
                    if ("audio".equals(media)) {
                        stream.addTrack(new AudioTrack(ssrc.group(2)));
                    } else if ("video".equals(media)) {
                        stream.addTrack(new VideoTrack(ssrc.group(2)));
                    }
                }
            }
        }
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!described.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (MediaStream stream : described.values()) {
            if (!remoteStreams.containsKey(stream.label())) {
                remoteStreams.put(stream.label(), stream);
                observer.onAddStream(stream);
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack track : tracks) {
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{stream});
                }
            }
        }
    }

    private static StatsReport ssrcReport(VideoTrack track, String counter) {
        StatsReport report = new StatsReport();
        report.id = "ssrc_" + track.id();
        report.type = "ssrc";
        report.timestamp = System.currentTimeMillis();
        report.values = new StatsReport.Value[]{value("mediaType", "video"), value("googTrackId", track.id()),
                value(counter, "0"), value("packetsLost", "0")};
        return report;
    }

    private static StatsReport.Value value(String name, String text) {
        StatsReport.Value value = new StatsReport.Value();
        value.name = name;
        value.value = text;
        return value;
    }
}
