/*
 * A scripted far side of a call for the VoIP tests. The constructor logs the push socket in and
 * blocks until the server echoes the login. invite, answer and kick then send JSON messages
 * through the push server's HTTP APIs. join fetches a token over HTTP, connects the BinClient,
 * waits for "connected" and sends a channel join. Incoming responses are then routed by received
 * to their pending transactions, and each incoming request is acknowledged and then handled as a
 * notify or an exchange. Every signal, socket and peer-connection callback writes to one queue.
 * next, await and awaitJson consume that queue and throw away any event they do not match.
 */
package com.aldelin.appcloud.voip.sdk;

import com.alibaba.fastjson.JSON;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ChannelBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ExchangeBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketCallback;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.http.VoipHttpClient;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalConstructor;
import com.aldelin.appcloud.voip.sdk.engine.signal.SignalParser;
import com.aldelin.message.RespStatusConstant;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.MsgApi;
import com.aldelin.messagecenter.api.data.CallRespData;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.sgcp.stubserver.CallServer;
import com.aldelin.sgcp.stubserver.PushServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The other device of a call, for the tests: a plain socket.io client on the push server, and in
 * the call's channel a signalling connection of its own with a peer connection of the WebRTC
 * stand-in to each other member. What it hears goes to events, e.g. "callvideo {json}", "stream admin", "left admin".
 */
class CallPeer implements IBinSocketCallback, IBinSocketReceiveHandler {

    /**
     * The client namespace; the push login id is NS, a colon, then the user id.
     */
    static final String NS = "com.aldelin.sgcp";

    final String userId;
    /**
     * Written by socket.io handlers, signalling callbacks and peer-connection observers; read only
     * through next().
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final PushServer push;
    private final CallServer call;
    private final Socket socket;
    private final BinClient signal = new BinClient();
    private final PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
    private final MediaStream local;
    /**
     * Keyed by the other member's user id; computeIfAbsent on a ConcurrentHashMap creates at most
     * one Link per member, even when an offer request and an exchange both name that member.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Set by join and then put into the header of every channel request and exchange.
     */
    private String channel;

    CallPeer(String userId, PushServer push, CallServer call) throws Exception {
        this.userId = userId;
        this.push = push;
        this.call = call;
        // The local stream is labelled with this peer's user id, so the other side's onAddStream
        // reports that id. Its audio track id is the user id plus "a1".
        local = factory.createMediaStream(userId);
        local.addTrack(factory.createAudioTrack(userId + "a1", factory.createAudioSource(new MediaConstraints())));
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        socket = IO.socket(push.socketUrl(PushServer.USER_NAMESPACE), options);
        // Handlers are registered before connect, and each event is queued as "<type> <first
        // argument>".
        for (String type : new String[]{"login", "callvideo", "callResp", "kickResp"}) {
            socket.on(type, args -> events.add(type + " " + args[0]));
        }
        socket.connect();
        socket.emit("login", NS + ":" + userId);
        // Blocks until the login echo arrives; the constructor throws AssertionError if ten
        // seconds pass with no event.
        await("login " + NS + ":" + userId);
    }

    /** The next event, failing after ten seconds. */
    String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            // Names the user, so a failing test shows which peer heard nothing.
            throw new AssertionError(userId + " heard nothing");
        }
        return event;
    }

    /** Skips events until this one; fails if it does not come. */
    void await(String expected) throws InterruptedException {
        // Events that do not match are dropped for good, so a later await cannot find an event
        // that an earlier one skipped.
        for (String event = next(); !event.equals(expected); event = next()) {
            // an event this step does not look at
        }
    }

    /** Skips events until the next of this type and gives its JSON. */
    String awaitJson(String type) throws InterruptedException {
        // Matching on type plus a space keeps "callResp" from matching a longer type. For
        // "callvideo {…}" the text is cut at 9 + 1 = 10, which leaves the JSON.
        for (String event = next(); ; event = next()) {
            if (event.startsWith(type + " ")) {
                return event.substring(type.length() + 1);
            }
        }
    }

    CallVideoData nextInvite() throws InterruptedException {
        return JSON.parseObject(awaitJson("callvideo"), CallVideoData.class);
    }

    /** Invites the user as VoipManager's invite does: status 4 video, 3 audio. */
    void invite(String targetId, String roomId, int status) throws Exception {
        // status is passed through unchanged; the tests choose it from CallStateConstant.
        CallVideoData data = new CallVideoData();
        data.setNamespace(PushServer.USER_NAMESPACE);
        data.setClientNamespace(NS);
        data.setAppId("sgcp");
        data.setConvId(roomId);
        data.setStatus(status);
        data.setSourceId(userId);
        data.setTargetId(targetId);
        // The invitation goes through the push server's callvideo HTTP endpoint, not through this
        // peer's socket.
        MsgApi.callvideo(push.apiUrl("callvideo"), data);
    }

    /** Answers a call as the call pages do, with a callResp message. */
    void answer(String roomId, String targetId, int status) throws Exception {
        respond("callResp", roomId, targetId, status);
    }

    /** Puts the user out of the room as its creator's tile does, with a kickResp message. */
    void kick(String roomId, String targetId) throws Exception {
        // A kick is the same message shape as an answer, sent as type kickResp with STATUS_FAILED.
        respond("kickResp", roomId, targetId, RespStatusConstant.STATUS_FAILED);
    }

    private void respond(String type, String roomId, String targetId, int status) throws Exception {
        // The CallRespData is sent as the message's JSON content, under a fresh random message id
        // each time.
        CallRespData data = new CallRespData();
        data.setConvId(roomId);
        data.setSourceId(userId);
        data.setTargetId(targetId);
        data.setStatus(status);
        MessageInfo info = new MessageInfo();
        info.setNamespace(PushServer.USER_NAMESPACE);
        info.setClientNamespace(NS);
        info.setMsgType(type);
        info.setTargetClientId(new String[]{targetId});
        info.setMgsId(UUID.randomUUID().toString());
        info.setMsgContent(JSON.toJSONString(data));
        MsgApi.sendMsg(push.apiUrl("sendMsg"), info);
    }

    /** Joins the channel with a token from the token server; "joined true" when let in. */
    void join(String roomId) throws InterruptedException {
        // Set first, because channelRequest reads channel when the join request is built.
        channel = roomId;
        // The token is fetched with a form body carrying uid and appid before the signalling
        // connection opens.
        String token = VoipHttpClient.getInstance().doPost(call.url(CallServer.TOKEN_PATH), "uid=" + userId + "&appid=sgcp");
        String[] address = call.signalAddress().split(":");
        signal.connect(address[0], Integer.parseInt(address[1]), this, this, null);
        // Waits for onconnected's event; a "connect failed" event is skipped, so a failed connect
        // shows up as a ten-second timeout.
        await("connected");
        BinRequest join = channelRequest(ChannelBroker.EVENT_JOIN);
        join.addHeader(new BinHeader(BinHeaderType.From, userId));
        join.addHeader(new BinHeader(BinHeaderType.Token, token));
        join.addHeader(new BinHeader(BinHeaderType.Status, 0));
        join.addHeader(new BinHeader(BinHeaderType.UserType, 1));
        join.addHeader(new BinHeader(BinHeaderType.TalkType, 1));
        // The join answer is queued as "joined true" or "joined false", taken from the response's
        // isOk.
        signal.sendRequest(join, (transaction, response) -> events.add("joined " + response.isOk()));
    }

    void leave() {
        // Sent without a response handler. Every link's connection is closed, but the links stay
        // in the map.
        signal.sendRequest(channelRequest(ChannelBroker.EVENT_LEAVE), null);
        for (Link link : links.values()) {
            link.connection.close();
        }
    }

    void close() {
        // The signalling and push connections are closed before the factory that created the peer
        // connections is disposed.
        signal.disconnect(false);
        socket.disconnect();
        factory.dispose();
    }

    /**
     * The base of every channel request: only the event and channel headers; join adds its own
     * headers on top.
     */
    private BinRequest channelRequest(long event) {
        BinRequest request = new BinRequest(BinRequest.CHANNEL);
        request.addHeader(new BinHeader(BinHeaderType.Event, event));
        request.addHeader(new BinHeader(BinHeaderType.Channel, channel));
        return request;
    }

    /**
     * Carries SDP and ICE candidates to one member through the signalling server, addressed by the
     * From and To headers, with no response handler.
     */
    private void exchange(String to, long type, String body) {
        BinRequest request = new BinRequest(BinRequest.EXCHANGE);
        request.addHeader(new BinHeader(BinHeaderType.Type, type));
        request.addHeader(new BinHeader(BinHeaderType.Channel, channel));
        request.addHeader(new BinHeader(BinHeaderType.From, userId));
        request.addHeader(new BinHeader(BinHeaderType.To, to));
        request.setBody(body);
        signal.sendRequest(request, null);
    }

    private Link linkTo(String other) {
        // The first offer request or exchange that names a member creates that member's Link.
        return links.computeIfAbsent(other, Link::new);
    }

    /** The peer connection to one other member; it sends its descriptions and candidates to that member. */
    private final class Link implements PeerConnection.Observer, SdpObserver {
        final String other;
        final PeerConnection connection;

        Link(String other) {
            this.other = other;
            // Built with an empty ICE server list. The local stream is added before any offer or
            // answer is created, so its audio is part of every description.
            connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new java.util.ArrayList<>()),
                    new MediaConstraints(), this);
            connection.addStream(local);
        }

        /** A created offer or answer is set as local description, then sent. */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The description is sent only after it is set locally. Any type other than OFFER is
            // sent as TYPE_ANSWER.
            connection.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription unused) {
                }

                @Override
                public void onSetSuccess() {
                    exchange(other, sdp.type == SessionDescription.Type.OFFER ? ExchangeBroker.TYPE_OFFER : ExchangeBroker.TYPE_ANSWER,
                            SignalConstructor.constructSdp(sdp.description, sdp.type));
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                    // Failures are queued so they show up in the event stream; waits that look for
                    // other events skip past them.
                    events.add("sdp failed " + error);
                }
            }, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.add("sdp failed " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.add("sdp failed " + error);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The label is the remote stream's label; tests wait for "stream admin" to learn that
            // the app's media arrived.
            events.add("stream " + stream.label());
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each candidate is sent to the other member as soon as it is gathered.
            exchange(other, ExchangeBroker.TYPE_CANDIDATE, SignalConstructor.constructCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            events.add("ice " + newState);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    @Override
    public void received(BinMessage message) {
        // A response completes the transaction stored under its key and then removes that key. A
        // response whose key matches no transaction is dropped.
        if (message.isMessageType(com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessageType.CinResponse)) {
            BinResponse response = message.toResponse();
            BinTransaction transaction = signal.getSocket().getManager().get(response.getKey());
            if (transaction != null) {
                transaction.onResponse(response);
                transaction.removeKey();
            }
            return;
        }
        BinRequest request = message.toRequest();
        // Each incoming request is acknowledged with OK before it is handled, whatever its method.
        signal.getSocket().getManager().create(request, null).sendResponse(BinResponse.OK);
        if (request.getMethod() == BinRequest.NOTIFY) {
            // The UserId header names the member that the notification is about.
            long event = request.Event.getInt64();
            String about = request.getHeader(BinHeaderType.UserId).getString();
            // The server asks this peer to offer to that member; the created offer reaches
            // Link.onCreateSuccess, which sets it and sends it.
            if (event == ChannelBroker.NOTIFY_OFFER_REQUEST) {
                Link link = linkTo(about);
                link.connection.createOffer(link, new MediaConstraints());
            } else if (event == ChannelBroker.NOTIFY_JOINED) {
                // The TalkType header is queued as a number; the video test waits for "joined
                // admin 1" and the audio test for "joined admin 0".
                events.add("joined " + about + " " + request.getHeader(BinHeaderType.TalkType).getInt64());
            } else if (event == ChannelBroker.NOTIFY_LEFT) {
                events.add("left " + about);
            } else if (event == ChannelBroker.NOTIFY_TALK_TYPE) {
                events.add("talktype " + about + " " + request.getHeader(BinHeaderType.TalkType).getInt64());
            }
        } else if (request.getMethod() == BinRequest.EXCHANGE) {
            String body = request.getBody().getString();
            long type = request.Type.getInt64();
            // The link is picked by the From header, so an offer from a member not seen before
            // creates its Link here.
            Link link = linkTo(request.From.getString());
            PeerConnection peer = link.connection;
            if (type == ExchangeBroker.TYPE_OFFER) {
                // The remote offer is applied before the answer is created; the answer then goes
                // through onCreateSuccess, setLocalDescription and exchange.
                peer.setRemoteDescription(link,
                        new SessionDescription(SessionDescription.Type.OFFER, SignalParser.parseSdpFromJson(body)));
                peer.createAnswer(link, new MediaConstraints());
            } else if (type == ExchangeBroker.TYPE_ANSWER) {
                peer.setRemoteDescription(link,
                        new SessionDescription(SessionDescription.Type.ANSWER, SignalParser.parseSdpFromJson(body)));
            } else if (type == ExchangeBroker.TYPE_CANDIDATE) {
                peer.addIceCandidate(SignalParser.parseCandidateFromJson(body));
            }
        }
    }

    @Override
    public void onconnected() {
        // The signal that join waits for before it sends the channel join.
        events.add("connected");
    }

    @Override
    public void connectFailed() {
        events.add("connect failed");
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void onRecvBack(int code) {
    }

    @Override
    public void onSendBack(int code) {
    }
}
