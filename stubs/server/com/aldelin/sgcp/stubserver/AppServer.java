/*
 * Stands in for the app's server, for the tests and the start command: an HTTP server on
 * 127.0.0.1 that answers the app's requests from an in-memory store seeded from
 * stubs/server/seed.json. Each path the app calls is one entry in the routes map.
 */
package com.aldelin.sgcp.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    public static final String LOGIN = "/sessionManage/login.action";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?[;\\s]name=\"([^\"]*)\"");

    public interface Handler {
        Reply handle(Request request);
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String sessionId;
        public final JsonObject user;

        Request(String method, String path, Map<String, String> params, String sessionId, JsonObject user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.sessionId = sessionId;
            this.user = user;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(value));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final JsonObject gpsLocation;
    private final List<JsonObject> issues = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();

    private AppServer(String seedPath) throws IOException {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("userName").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement org : seed.getAsJsonArray("organizations")) {
            organizations.put(org.getAsJsonObject().get("id").getAsString(), org.getAsJsonObject());
        }
        for (JsonElement contact : seed.getAsJsonArray("contacts")) {
            contacts.add(contact.getAsJsonObject());
        }
        gpsLocation = seed.getAsJsonObject("gpsLocation");
        for (JsonElement issue : seed.getAsJsonArray("issues")) {
            issues.add(issue.getAsJsonObject());
        }
        for (JsonElement message : seed.getAsJsonArray("messages")) {
            messages.add(message.getAsJsonObject());
        }

        routes.put(LOGIN, this::login);
        routes.put("/sessionManage/logout.action", this::logout);
        routes.put("/orgInfo.json", this::orgInfo);
        routes.put("/sysadmin/userManage/getCurrentUser.json", this::currentUser);
        routes.put("/contact/contactMobileManage/findContacts.json", this::contacts);
        routes.put("/gps/gpsMobileManage/isGpsLocation.json", this::gpsLocation);
        routes.put("/message/messageMobileManage/getMsgNum.json", this::msgNum);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
    }

    public static AppServer start() throws IOException {
        return start(DEFAULT_SEED);
    }

    public static AppServer start(String seedPath) throws IOException {
        AppServer appServer = new AppServer(seedPath);
        appServer.server.start();
        return appServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AppServer appServer = start(args.length > 0 ? args[0] : DEFAULT_SEED);
        System.out.println(appServer.port());
        System.out.flush();
    }

    private Reply login(Request request) {
        JsonObject user = users.get(request.param("userName"));
        if (user == null || !user.get("password").getAsString().equals(request.param("password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("userName", "用户名或密码错误");
            return Reply.json(401, error);
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, user.get("userName").getAsString());
        return Reply.json(true).header("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
    }

    private Reply logout(Request request) {
        sessions.remove(request.sessionId);
        return Reply.json(true);
    }

    private Reply orgInfo(Request request) {
        String orgId = request.param("orgId");
        JsonObject current = organizations.get(orgId != null ? orgId : userOrgId(request.user));
        if (current == null) {
            return Reply.text(404, "no organization " + orgId);
        }
        JsonObject result = new JsonObject();
        result.add("currentOrg", current.deepCopy());
        JsonArray children = new JsonArray();
        for (JsonObject child : children(current)) {
            children.add(child.deepCopy());
        }
        result.add("childOrgList", children);
        return Reply.json(result);
    }

    private Reply currentUser(Request request) {
        JsonObject user = request.user.deepCopy();
        user.remove("password");
        user.remove("orgId");
        user.remove("gpsLocation");
        user.add("organization", organizations.get(userOrgId(request.user)).deepCopy());
        return Reply.json(user);
    }

    private Reply contacts(Request request) {
        String orgId = request.param("contacterVo.organization.id");
        JsonObject org = organizations.get(orgId != null ? orgId : userOrgId(request.user));
        if (org == null) {
            return Reply.text(404, "no organization " + orgId);
        }
        List<String> orgIds = new ArrayList<>();
        String gridType = String.valueOf(request.param("contacterVo.gridType"));
        switch (gridType) {
            case "currentGrid":
                orgIds.add(org.get("id").getAsString());
                break;
            case "previousGrid":
                if (!org.get("parentId").isJsonNull()) {
                    orgIds.add(org.get("parentId").getAsString());
                }
                break;
            case "nextGrid":
                for (JsonObject child : children(org)) {
                    orgIds.add(child.get("id").getAsString());
                }
                break;
            default:
                return Reply.text(400, "unknown contacterVo.gridType " + gridType);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject contact : contacts) {
            if (orgIds.contains(contact.get("orgId").getAsString())) {
                JsonObject row = contact.deepCopy();
                row.remove("orgId");
                found.add(row);
            }
        }
        return Reply.json(page(found, request));
    }

    private Reply gpsLocation(Request request) {
        JsonObject setting = request.user.has("gpsLocation") ? request.user.getAsJsonObject("gpsLocation") : gpsLocation;
        return Reply.json(setting);
    }

    /** Issues waiting at the user's organisation and messages to the user that are still unread. */
    private Reply msgNum(Request request) {
        int needDo = 0;
        for (JsonObject issue : issues) {
            if (issue.get("currentOrgId").getAsString().equals(userOrgId(request.user)) && !issue.get("done").getAsBoolean()) {
                needDo++;
            }
        }
        int unread = 0;
        for (JsonObject message : messages) {
            if (message.get("receiver").getAsString().equals(request.user.get("userName").getAsString())
                    && !message.get("read").getAsBoolean()) {
                unread++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("myNeedDoNum", needDo);
        result.addProperty("personnelMessageNum", unread);
        return Reply.json(result);
    }

    private static JsonObject page(List<JsonObject> all, Request request) {
        int rows = Math.max(request.intParam("rows", all.size()), 1);
        int page = Math.max(request.intParam("page", 1), 1);
        JsonArray pageRows = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(page * rows, all.size()); i++) {
            pageRows.add(all.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("page", page);
        result.addProperty("total", (all.size() + rows - 1) / rows);
        result.addProperty("records", all.size());
        result.add("rows", pageRows);
        return result;
    }

    private List<JsonObject> children(JsonObject parent) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject org : organizations.values()) {
            JsonElement parentId = org.get("parentId");
            if (parentId != null && !parentId.isJsonNull() && parentId.getAsString().equals(parent.get("id").getAsString())) {
                result.add(org);
            }
        }
        return result;
    }

    private static String userOrgId(JsonObject user) {
        return user == null ? null : user.get("orgId").getAsString();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (contentType.startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), params);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }

        Handler handler = routes.get(path);
        if (handler == null) {
            return Reply.text(404, "no handler for " + path);
        }
        String sessionId = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
        String userName = sessionId == null ? null : sessions.get(sessionId);
        JsonObject user = userName == null ? null : users.get(userName);
        if (user == null && !path.equals(LOGIN)) {
            return Reply.text(401, "not logged in");
        }
        return handler.handle(new Request(exchange.getRequestMethod(), path, params, sessionId, user));
    }

    private static String sessionId(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> into) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find() || headers.toLowerCase().contains("filename=")) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            into.put(utf8(name.group(1)), utf8(value));
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
