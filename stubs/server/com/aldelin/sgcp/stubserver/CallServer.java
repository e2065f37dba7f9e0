/*
 * Stands in for the call servers, for the tests: the call engine's signalling server (its binary
 * protocol over TCP on 127.0.0.1), which keeps the channels and their members, tells members who
 * joins, leaves or changes talk type, asks a newcomer for an offer to each member already in, hands
 * offers, answers and candidates on with From, gives the whiteboard address and answers the client
 * configuration check (peer-to-peer media); and an HTTP server on 127.0.0.1 with the token path
 * (form uid and appid, answered with the token as text), the H5 call page and the whiteboard page.
 */
package com.aldelin.sgcp.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ChannelBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeader;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class CallServer {

    public static final String TOKEN_PATH = "/voip/token";
    public static final String WHITEBOARD_PATH = "/voip/whiteboard";
    public static final String H5_PAGE = "/tq-voip-h5-demo-inner/video.html";
    private static final String PROFILE_VERSION = "1";
    private static final String PROFILE = "{\"connectionMode\":\"0\",\"connectionCodecs\":\"H264\"}";

    /** One signalling connection; writes from several threads go out one message at a time. */
    private static final class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(BinMessage message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(message.toBytes());
                out.flush();
            } catch (IOException e) {
                // the reader sees the connection end and takes the member out
            }
        }
    }

    private static final class Member {
        final Connection connection;
        final String userId;
        final long type;
        long talkType;

        Member(Connection connection, String userId, long type, long talkType) {
            this.connection = connection;
            this.userId = userId;
            this.type = type;
            this.talkType = talkType;
        }
    }

    private final ServerSocket signal;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "CallServer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Member>> channels = new LinkedHashMap<>();
    private final AtomicLong keys = new AtomicLong(1000000);

    private CallServer() throws IOException {
        signal = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(TOKEN_PATH, this::token);
        http.createContext(H5_PAGE, exchange -> page(exchange, "<html><body><p>" + query(exchange).get("convId")
                + "</p><button id=\"hangupButton\" onclick=\"TqvoipNativeJs.close()\">挂断</button></body></html>"));
        http.createContext(WHITEBOARD_PATH, exchange -> page(exchange, "<html><body><p>白板 "
                + query(exchange).get("room") + "</p></body></html>"));
        http.setExecutor(executor);
    }

    public static CallServer start() throws IOException {
        CallServer server = new CallServer();
        server.http.start();
        server.executor.execute(server::accept);
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            signal.close();
        } catch (IOException e) {
            // already closed
        }
        executor.shutdownNow();
    }

    /** The signalling server as host:port, what VoipConfig.setCmpServer and setSnifferServer take. */
    public String signalAddress() {
        return "127.0.0.1:" + signal.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The user ids in the channel, in the order they joined. */
    public List<String> members(String channelId) {
        synchronized (channels) {
            Map<String, Member> members = channels.get(channelId);
            return members == null ? new ArrayList<>() : new ArrayList<>(members.keySet());
        }
    }

    public static void main(String[] args) throws IOException {
        CallServer server = start();
        System.out.println(server.signalAddress());
        System.out.println(server.url(TOKEN_PATH));
        System.out.flush();
    }

    private void accept() {
        while (!signal.isClosed()) {
            try {
                Connection connection = new Connection(signal.accept());
                executor.execute(() -> read(connection));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Connection connection) {
        try (InputStream in = new BufferedInputStream(connection.socket.getInputStream())) {
            while (true) {
                BinMessage message = BinMessage.read(in);
                if (message instanceof BinRequest) {
                    handle(connection, (BinRequest) message);
                }
            }
        } catch (IOException e) {
            synchronized (channels) {
                for (String channelId : new ArrayList<>(channels.keySet())) {
                    for (Member member : new ArrayList<>(channels.get(channelId).values())) {
                        if (member.connection == connection) {
                            leave(channelId, member.userId);
                        }
                    }
                }
            }
        }
    }

    private void handle(Connection connection, BinRequest request) {
        String channelId = text(request, BinHeaderType.Channel);
        if (request.getMethod() == BinRequest.CONFIG) {
            BinResponse response = response(request, BinResponse.OK);
            if (!PROFILE_VERSION.equals(text(request, BinHeaderType.Version))) {
                response.addHeader(new BinHeader(BinHeaderType.Version, PROFILE_VERSION));
                response.setBody(PROFILE);
            }
            connection.send(response);
        } else if (request.getMethod() == BinRequest.EXCHANGE) {
            Member to;
            synchronized (channels) {
                to = channels.getOrDefault(channelId, new HashMap<>()).get(text(request, BinHeaderType.To));
            }
            if (to == null) {
                connection.send(response(request, BinResponse.REFUSED));
                return;
            }
            BinRequest forward = new BinRequest(BinRequest.EXCHANGE);
            forward.addHeader(new BinHeader(BinHeaderType.Key, keys.incrementAndGet()));
            forward.addHeader(new BinHeader(BinHeaderType.Type, request.Type.getInt64()));
            forward.addHeader(new BinHeader(BinHeaderType.Channel, channelId));
            forward.addHeader(new BinHeader(BinHeaderType.From, request.From.getString()));
            forward.addHeader(new BinHeader(BinHeaderType.To, to.userId));
            forward.setBody(request.getBody() == null ? "" : request.getBody().getString());
            to.connection.send(forward);
            connection.send(response(request, BinResponse.OK));
        } else if (request.getMethod() == BinRequest.CHANNEL) {
            long event = request.Event.getInt64();
            if (event == ChannelBroker.EVENT_JOIN) {
                join(connection, request, channelId);
            } else if (event == ChannelBroker.EVENT_LEAVE) {
                synchronized (channels) {
                    Member member = memberOf(connection, channelId);
                    if (member != null) {
                        leave(channelId, member.userId);
                    }
                }
                connection.send(response(request, BinResponse.OK));
            } else if (event == ChannelBroker.EVENT_EWB) {
                BinResponse response = response(request, BinResponse.OK);
                response.setBody(url(WHITEBOARD_PATH + "?room=" + channelId));
                connection.send(response);
            } else if (event == ChannelBroker.EVENT_TALK_TYPE) {
                synchronized (channels) {
                    Member member = memberOf(connection, channelId);
                    if (member != null) {
                        member.talkType = request.getHeader(BinHeaderType.TalkType).getInt64();
                        notifyOthers(channelId, member.userId, notify(ChannelBroker.NOTIFY_TALK_TYPE, member));
                    }
                }
                connection.send(response(request, BinResponse.OK));
            } else {
                connection.send(response(request, BinResponse.REFUSED));
            }
        } else {
            connection.send(response(request, BinResponse.REFUSED));
        }
    }

    /**
     * The answer lists the members, the newcomer included; the others hear it joined, and the
     * newcomer is asked for an offer to each of them.
     */
    private void join(Connection connection, BinRequest request, String channelId) {
        String userId = request.From.getString();
        if (!userId.equals(tokens.get(text(request, BinHeaderType.Token)))) {
            connection.send(response(request, BinResponse.REFUSED));
            return;
        }
        synchronized (channels) {
            Map<String, Member> members = channels.computeIfAbsent(channelId, id -> new LinkedHashMap<>());
            List<Member> before = new ArrayList<>(members.values());
            before.removeIf(member -> member.userId.equals(userId));
            Member joined = new Member(connection, userId, request.getHeader(BinHeaderType.UserType).getInt64(),
                    request.getHeader(BinHeaderType.TalkType).getInt64());
            members.put(userId, joined);
            JSONArray list = new JSONArray();
            for (Member member : members.values()) {
                JSONObject user = new JSONObject();
                user.put("userId", member.userId);
                user.put("type", member.type);
                user.put("talktype", member.talkType);
                list.add(user);
            }
            BinResponse response = response(request, BinResponse.OK);
            response.setBody(list.toJSONString());
            connection.send(response);
            notifyOthers(channelId, userId, notify(ChannelBroker.NOTIFY_JOINED, joined));
            for (Member member : before) {
                connection.send(notify(ChannelBroker.NOTIFY_OFFER_REQUEST, member));
            }
        }
    }

    private void leave(String channelId, String userId) {
        Map<String, Member> members = channels.get(channelId);
        Member left = members.remove(userId);
        notifyOthers(channelId, userId, notify(ChannelBroker.NOTIFY_LEFT, left));
        if (members.isEmpty()) {
            channels.remove(channelId);
        }
    }

    private Member memberOf(Connection connection, String channelId) {
        for (Member member : channels.getOrDefault(channelId, new HashMap<>()).values()) {
            if (member.connection == connection) {
                return member;
            }
        }
        return null;
    }

    private void notifyOthers(String channelId, String userId, BinRequest notify) {
        for (Member member : channels.getOrDefault(channelId, new HashMap<>()).values()) {
            if (!member.userId.equals(userId)) {
                member.connection.send(notify);
            }
        }
    }

    /** A channel event about the member: its id, type and talk type. */
    private BinRequest notify(long event, Member about) {
        BinRequest notify = new BinRequest(BinRequest.NOTIFY);
        notify.addHeader(new BinHeader(BinHeaderType.Key, keys.incrementAndGet()));
        notify.addHeader(new BinHeader(BinHeaderType.Event, event));
        notify.addHeader(new BinHeader(BinHeaderType.UserId, about.userId));
        notify.addHeader(new BinHeader(BinHeaderType.UserType, about.type));
        notify.addHeader(new BinHeader(BinHeaderType.TalkType, about.talkType));
        return notify;
    }

    private static BinResponse response(BinRequest request, byte status) {
        BinResponse response = new BinResponse(status);
        response.addHeader(new BinHeader(BinHeaderType.Key, request.getHeader(BinHeaderType.Key).getInt64()));
        return response;
    }

    private static String text(BinMessage message, byte type) {
        BinHeader header = message.getHeader(type);
        return header == null ? null : header.getString();
    }

    private void token(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = form(body);
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty() || form.get("appid") == null || form.get("appid").isEmpty()) {
            reply(exchange, 400, "text/plain", "uid and appid are required");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        reply(exchange, 200, "text/plain", token);
    }

    private static void page(HttpExchange exchange, String html) throws IOException {
        reply(exchange, 200, "text/html", html);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
