/*
 * Stands in for the push server and its message centre, for the tests: a socket.io server
 * (netty-socketio) on 127.0.0.1 whose namespaces are the message channels, and an HTTP server on
 * 127.0.0.1 answering the message centre's /msg/agent/api/ paths (send, rooms, offline messages,
 * call invitations, chat channels, tokens). A socket logs in under a client id
 * (clientNamespace:userName); a message goes to the sockets of its target client ids, or of its
 * room's members, and what finds no socket is kept until the target asks for its offline messages.
 */
package com.aldelin.sgcp.stubserver;

import com.alibaba.fastjson.JSON;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.MessageTokenInfo;
import com.aldelin.messagecenter.api.Result;
import com.aldelin.messagecenter.api.SimpleMsgInfo;
import com.aldelin.messagecenter.api.UserInfo;
import com.aldelin.messagecenter.api.data.AppSecredVO;
import com.aldelin.messagecenter.api.data.CallChatChannelData;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.messagecenter.api.data.TokenRequestVO;
import com.aldelin.messagecenter.api.signature.base.BaseMsgTokenApi;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PushServer {

    public static final String USER_NAMESPACE = "com.aldelin.message.user";
    public static final String API = "/msg/agent/api/";

    private interface Handler {
        Result handle(String body) throws Exception;
    }

    /** One message channel: a socket.io namespace with its logged-in sockets, kept messages and rooms. */
    private static final class Channel {
        final SocketIONamespace namespace;
        final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();
        final Map<String, List<SimpleMsgInfo>> offline = new HashMap<>();
        final Map<String, Map<String, String>> rooms = new LinkedHashMap<>();

        Channel(SocketIONamespace namespace) {
            this.namespace = namespace;
        }
    }

    /** The message centre's apps and user tokens, checked by the shared signature rules. */
    private static final class Tokens extends BaseMsgTokenApi {
        final Map<String, AppSecredVO> apps = new ConcurrentHashMap<>();
        final Map<String, String> tokens = new ConcurrentHashMap<>();

        @Override
        public AppSecredVO getAppSecredVO(String appKey) {
            return apps.get(appKey);
        }

        @Override
        public String createToken(String appkey, String userId) {
            String token = getToken(appkey, userId);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, appkey + ":" + userId);
            }
            return token;
        }

        @Override
        public String refreshToken(String appkey, String userId) {
            removeToken(appkey, userId);
            return createToken(appkey, userId);
        }

        @Override
        public boolean validToken(String usertoken) {
            return usertoken != null && tokens.containsKey(usertoken);
        }

        @Override
        public void removeToken(String appkey, String userId) {
            tokens.values().removeIf(user -> user.equals(appkey + ":" + userId));
        }

        @Override
        public String getToken(String appkey, String userId) {
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (token.getValue().equals(appkey + ":" + userId)) {
                    return token.getKey();
                }
            }
            return null;
        }
    }

    private final SocketIOServer io;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Tokens tokens = new Tokens();

    private PushServer() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config.setPort(free.getLocalPort());
        }
        io = new SocketIOServer(config);
        addChannel(USER_NAMESPACE);

        routes.put(API + "sendMsg", body -> sendMsg(JSON.parseObject(body, MessageInfo.class)));
        routes.put(API + "getRoomMembers", body -> roomMembers(JSON.parseObject(body, MessageInfo.class)));
        routes.put(API + "getMyRooms", body -> myRooms(JSON.parseObject(body, MessageInfo.class)));
        routes.put(API + "getOfflineMsgs", body -> offlineMsgs(JSON.parseObject(body, UserInfo.class)));
        routes.put(API + "callvideo", body -> callVideo(JSON.parseObject(body, CallVideoData.class)));
        routes.put(API + "buildChatChannel", body -> buildChannel(JSON.parseObject(body, CallChatChannelData.class)));
        routes.put(API + "destroyChatChannel", body -> destroyChannel(JSON.parseObject(body, CallChatChannelData.class)));
        routes.put(API + "createToken", body -> token(JSON.parseObject(body, TokenRequestVO.class), false));
        routes.put(API + "refreshToken", body -> token(JSON.parseObject(body, TokenRequestVO.class), true));
        routes.put(API + "removeToken", body -> removeToken(JSON.parseObject(body, TokenRequestVO.class)));
        routes.put(API + "sendMsgByToken", body -> sendMsgByToken(JSON.parseObject(body, MessageTokenInfo.class)));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
    }

    public static PushServer start() throws IOException {
        PushServer server = new PushServer();
        server.io.start();
        server.http.start();
        return server;
    }

    public void stop() {
        io.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** The socket address of a channel, as MsgConfig.setSocketUrl takes it. */
    public String socketUrl(String namespace) {
        return "http://127.0.0.1:" + io.getConfiguration().getPort() + "/" + namespace;
    }

    /** The address of a message-centre path, e.g. apiUrl("sendMsg"). */
    public String apiUrl(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API + name;
    }

    public int apiPort() {
        return http.getAddress().getPort();
    }

    /** Registers an app of the message centre, whose signatures and tokens it then accepts. */
    public void addApp(String appId, String appKey, String appSecret) {
        AppSecredVO app = new AppSecredVO();
        app.setAppId(appId);
        app.setAppKey(appKey);
        app.setAppSecret(appSecret);
        tokens.apps.put(appKey, app);
    }

    public static void main(String[] args) throws IOException {
        PushServer server = start();
        System.out.println(server.socketUrl(USER_NAMESPACE));
        System.out.println(server.apiUrl(""));
        System.out.flush();
    }

    static String clientId(String clientNamespace, String userId) {
        return clientNamespace == null || clientNamespace.isEmpty() ? userId : clientNamespace + ":" + userId;
    }

    private Channel addChannel(String name) {
        Channel channel = new Channel(io.addNamespace("/" + name));
        channel.namespace.addEventListener("login", String.class, (client, clientId, ack) -> {
            client.set("clientId", clientId);
            channel.online.put(clientId, client);
            client.sendEvent("login", clientId);
        });
        channel.namespace.addEventListener("logout", String.class, (client, clientId, ack) -> channel.online.remove(clientId, client));
        channel.namespace.addEventListener("leaveAndDisConnect", String.class, (client, data, ack) -> {
            String clientId = client.get("clientId");
            if (clientId != null) {
                synchronized (channel) {
                    for (String room : new ArrayList<>(channel.rooms.keySet())) {
                        leave(channel, room, clientId);
                    }
                }
                channel.online.remove(clientId, client);
            }
        });
        channel.namespace.addDisconnectListener(client -> channel.online.values().remove(client));
        channels.put(name, channel);
        return channel;
    }

    private Channel channel(String namespace) {
        return channels.get(namespace == null || namespace.isEmpty() ? USER_NAMESPACE : namespace);
    }

    private static Result ok(Object data) {
        Result result = new Result();
        result.put("code", 0);
        result.put("msg", "success");
        result.put("data", data);
        return result;
    }

    private Result sendMsg(MessageInfo info) {
        Channel channel = channel(info.getNamespace());
        if (channel == null) {
            return Result.error("消息通道不存在:" + info.getNamespace());
        }
        String msgType = info.getMsgType() == null || info.getMsgType().isEmpty() ? "message" : info.getMsgType();
        if (msgType.equals("join") || msgType.equals("leave")) {
            return operateRoom(channel, info, msgType.equals("join"));
        }
        List<String> clientIds = new ArrayList<>();
        synchronized (channel) {
            if (info.getTargetClientId() != null && info.getTargetClientId().length > 0) {
                for (String target : info.getTargetClientId()) {
                    clientIds.add(clientId(info.getClientNamespace(), target));
                }
            } else if (info.getRoom() != null && channel.rooms.containsKey(info.getRoom())) {
                clientIds.addAll(channel.rooms.get(info.getRoom()).keySet());
            } else {
                return Result.error("没有接收方");
            }
        }
        return ok(deliver(channel, msgType, info.getMgsId(), info.getSourceId(), info.getMsgContent(), clientIds,
                !Boolean.FALSE.equals(info.getSuportOffline())));
    }

    /** Sends to each client id's socket; keeps the message for those without one when keep is set. */
    private Map<String, List<String>> deliver(Channel channel, String msgType, String mgsId, String sourceId, String content,
            List<String> clientIds, boolean keep) {
        List<String> sent = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (String clientId : clientIds) {
            SocketIOClient client = channel.online.get(clientId);
            if (client != null && client.isChannelOpen()) {
                client.sendEvent(msgType, content);
                sent.add(clientId);
            } else if (keep) {
                SimpleMsgInfo message = new SimpleMsgInfo();
                message.setMgsId(mgsId);
                message.setSourceId(sourceId);
                message.setMsgType(msgType);
                message.setMsgContent(content);
                message.setSendTime(System.currentTimeMillis());
                synchronized (channel) {
                    channel.offline.computeIfAbsent(clientId, id -> new ArrayList<>()).add(message);
                }
                kept.add(clientId);
            }
        }
        Map<String, List<String>> result = new LinkedHashMap<>();
        result.put("sent", sent);
        result.put("kept", kept);
        return result;
    }

    private Result operateRoom(Channel channel, MessageInfo info, boolean join) {
        if (info.getRoom() == null || info.getRoom().isEmpty() || info.getTargetClientId() == null) {
            return Result.error("房间和成员不能为空");
        }
        synchronized (channel) {
            for (String userId : info.getTargetClientId()) {
                String clientId = clientId(info.getClientNamespace(), userId);
                if (join) {
                    channel.rooms.computeIfAbsent(info.getRoom(), room -> new LinkedHashMap<>()).put(clientId, userId);
                    notifyRoom(channel, info.getRoom(), "joined", userId);
                } else {
                    leave(channel, info.getRoom(), clientId);
                }
            }
            Map<String, String> members = channel.rooms.get(info.getRoom());
            return ok(members == null ? Collections.emptyList() : new ArrayList<>(members.values()));
        }
    }

    /** Tells the room (the leaver too) who leaves, then drops the member, and the room once empty. */
    private void leave(Channel channel, String room, String clientId) {
        Map<String, String> members = channel.rooms.get(room);
        if (members == null || !members.containsKey(clientId)) {
            return;
        }
        notifyRoom(channel, room, "leaved", members.get(clientId));
        members.remove(clientId);
        if (members.isEmpty()) {
            channel.rooms.remove(room);
        }
    }

    private void notifyRoom(Channel channel, String room, String event, String userId) {
        Map<String, String> operate = new LinkedHashMap<>();
        operate.put("room", room);
        operate.put("userId", userId);
        String json = JSON.toJSONString(operate);
        for (String clientId : channel.rooms.get(room).keySet()) {
            SocketIOClient client = channel.online.get(clientId);
            if (client != null) {
                client.sendEvent(event, json);
            }
        }
    }

    private Result roomMembers(MessageInfo info) {
        Channel channel = channel(info.getNamespace());
        if (channel == null) {
            return Result.error("消息通道不存在:" + info.getNamespace());
        }
        synchronized (channel) {
            Map<String, String> members = channel.rooms.get(info.getRoom());
            return ok(members == null ? Collections.emptyList() : new ArrayList<>(members.values()));
        }
    }

    private Result myRooms(MessageInfo info) {
        Channel channel = channel(info.getNamespace());
        if (channel == null) {
            return Result.error("消息通道不存在:" + info.getNamespace());
        }
        String clientId = clientId(info.getClientNamespace(), info.getSourceId());
        List<String> rooms = new ArrayList<>();
        synchronized (channel) {
            for (Map.Entry<String, Map<String, String>> room : channel.rooms.entrySet()) {
                if (room.getValue().containsKey(clientId)) {
                    rooms.add(room.getKey());
                }
            }
        }
        return ok(rooms);
    }

    /** Hands over, and forgets, what was kept for the user. */
    private Result offlineMsgs(UserInfo user) {
        Channel channel = channel(user.getNamespace());
        if (channel == null) {
            return Result.error("消息通道不存在:" + user.getNamespace());
        }
        synchronized (channel) {
            List<SimpleMsgInfo> kept = channel.offline.remove(clientId(user.getClientNamespace(), user.getUserId()));
            return ok(kept == null ? Collections.emptyList() : kept);
        }
    }

    private Result callVideo(CallVideoData data) {
        Channel channel = channel(data.getNamespace());
        if (channel == null) {
            return Result.error("消息通道不存在:" + data.getNamespace());
        }
        return ok(deliver(channel, "callvideo", data.getConvId(), data.getSourceId(), JSON.toJSONString(data),
                Collections.singletonList(clientId(data.getClientNamespace(), data.getTargetId())), true));
    }

    private Result buildChannel(CallChatChannelData data) {
        if (data.getNamespace() == null || data.getNamespace().isEmpty()) {
            return Result.error("消息namespace不能为空");
        }
        synchronized (channels) {
            if (!channels.containsKey(data.getNamespace())) {
                addChannel(data.getNamespace());
            }
        }
        return ok(data.getNamespace());
    }

    private Result destroyChannel(CallChatChannelData data) {
        if (channels.remove(data.getNamespace()) == null) {
            return Result.error("消息通道不存在:" + data.getNamespace());
        }
        io.removeNamespace("/" + data.getNamespace());
        return ok(data.getNamespace());
    }

    private Result token(TokenRequestVO request, boolean refresh) {
        if (!tokens.validTokenSign(request)) {
            return Result.error("签名不正确");
        }
        return ok(refresh ? tokens.refreshToken(request.getAppKey(), request.getUserId())
                : tokens.createToken(request.getAppKey(), request.getUserId()));
    }

    private Result removeToken(TokenRequestVO request) {
        if (!tokens.validTokenSign(request)) {
            return Result.error("签名不正确");
        }
        tokens.removeToken(request.getAppKey(), request.getUserId());
        return ok(null);
    }

    private Result sendMsgByToken(MessageTokenInfo info) {
        if (!tokens.validToken(info.getToken())) {
            return Result.error("token无效");
        }
        return sendMsg(info.getInfo());
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Handler handler = routes.get(exchange.getRequestURI().getPath());
        int status = 200;
        Result result;
        if (handler == null) {
            status = 404;
            result = Result.error("no handler for " + exchange.getRequestURI().getPath());
        } else {
            try {
                result = handler.handle(body);
            } catch (Exception e) {
                result = Result.error(e.getMessage());
            }
        }
        byte[] reply = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
