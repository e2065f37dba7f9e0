/*
 * Exercises MsgApi and MsgTokenApi over HTTP against a PushServer, with socket.io clients acting
 * as logged-in devices. Each test first logs a client in on a channel and waits for the login
 * echo. It then calls the API and reads what that client received from the shared events queue,
 * where every handler appends "event payload" strings in arrival order. The server is started once
 * and kept in a static field for all tests, while clients and events belong to each test instance,
 * and tearDown disconnects every socket a test opened.
 */
package com.aldelin.messagecenter.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.aldelin.message.CallStateConstant;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.messagecenter.api.data.TokenRequestVO;
import com.aldelin.messagecenter.api.encrypt.MsgAuthUtil;
import com.aldelin.sgcp.stubserver.PushServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgApiTest {

	private static final String NS = "com.aldelin.sgcp";
	/**
	 * Static because JUnit builds a new instance per test; setUp starts the server only on the
	 * first test and later tests reuse it.
	 */
	private static PushServer server;

	/**
	 * Every socket that client() opened, so tearDown can disconnect them all.
	 */
	private final List<Socket> clients = new ArrayList<>();
	/**
	 * One queue for all clients and event types, so a poll returns the oldest unread event; each
	 * entry is the event name, a space and the first argument's string form.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = PushServer.start();
		}
	}

	@After
	public void tearDown() {
		for (Socket client : clients) {
			client.disconnect();
		}
	}

	/** A device logged in on a channel, reporting the events it gets. */
	private void client(String channel, String userName, String... eventTypes) throws Exception {
		IO.Options options = new IO.Options();
		// forceNew gives each client its own connection instead of sharing one, and only the
		// websocket transport is tried.
		options.forceNew = true;
		options.transports = new String[]{"websocket"};
		Socket socket = IO.socket(server.socketUrl(channel), options);
		clients.add(socket);
		// Handlers are attached before connect and emit, so an echo arriving straight after login
		// is still queued.
		socket.on("login", args -> events.add("login " + args[0]));
		for (String type : eventTypes) {
			socket.on(type, args -> events.add(type + " " + args[0]));
		}
		socket.connect();
		// The login name joins the namespace and user, e.g. "com.aldelin.sgcp:li".
		socket.emit("login", NS + ":" + userName);
		// Blocks up to ten seconds; a timeout yields null and fails the comparison.
		assertEquals("login " + NS + ":" + userName, events.poll(10, TimeUnit.SECONDS));
	}

	/**
	 * The text serves as both message id and content; channel may be null, as the token test
	 * passes it.
	 */
	private static MessageInfo chat(String channel, String content, String target) {
		MessageInfo info = new MessageInfo();
		info.setNamespace(channel);
		info.setClientNamespace(NS);
		info.setMgsId(content);
		info.setMsgType("chat");
		info.setMsgContent(content);
		info.setTargetClientId(new String[]{target});
		return info;
	}

	@Test
	public void aCallInvitationReachesTheInvitedClient() throws Exception {
		client(PushServer.USER_NAMESPACE, "li", "callvideo");
		CallVideoData invitation = new CallVideoData();
		invitation.setNamespace(PushServer.USER_NAMESPACE);
		invitation.setClientNamespace(NS);
		invitation.setAppId("sgcp");
		invitation.setConvId("room-7");
		invitation.setStatus(CallStateConstant.STATE_CALLING);
		invitation.setSourceId("zhang");
		invitation.setTargetId("li");

		assertEquals(0, MsgApi.callvideo(server.apiUrl("callvideo"), invitation).get("code"));
		String event = events.poll(10, TimeUnit.SECONDS);
		// Strips the "callvideo " prefix the handler added, leaving the JSON payload to parse.
		CallVideoData received = new Gson().fromJson(event.substring("callvideo ".length()), CallVideoData.class);
		assertEquals("room-7", received.getConvId());
		assertEquals("zhang", received.getSourceId());
		assertEquals(CallStateConstant.STATE_CALLING, received.getStatus());
	}

	@Test
	public void aChatChannelCarriesMessagesFromItsBuildUntilItsDestroy() throws Exception {
		// chatChannel takes host and port separately, so the port is passed as a string.
		String port = String.valueOf(server.apiPort());
		assertEquals(0, MsgApi.chatChannel("127.0.0.1", ChatMessageConstant.OPERATE_ADD, port, "com.aldelin.team").get("code"));
		client("com.aldelin.team", "li", "chat");
		MsgApi.sendMsg(server.apiUrl("sendMsg"), chat("com.aldelin.team", "开会了", "li"));
		assertEquals("chat 开会了", events.poll(10, TimeUnit.SECONDS));

		// After the delete, sendMsg on that channel is expected to report the channel missing in
		// "msg"; code 9, neither add nor delete, is expected to be refused.
		assertEquals(0, MsgApi.chatChannel("127.0.0.1", ChatMessageConstant.OPERATE_DELETE, port, "com.aldelin.team").get("code"));
		assertEquals("消息通道不存在:com.aldelin.team",
				MsgApi.sendMsg(server.apiUrl("sendMsg"), chat("com.aldelin.team", "散会", "li")).get("msg"));
		assertEquals("未指定消息操作类型", MsgApi.chatChannel("127.0.0.1", 9, port, "com.aldelin.team").get("msg"));
	}

	@Test
	public void aTokenGotWithTheAppSignatureSendsUntilItIsRemoved() throws Exception {
		server.addApp(NS, "key-1", "secret-1");
		client(PushServer.USER_NAMESPACE, "li", "chat");
		TokenRequestVO request = new TokenRequestVO();
		request.setAppId(NS);
		request.setAppKey("key-1");
		request.setUserId("zhang");
		// MD5 hex of appId, appKey and userId in query form followed directly by the secret, e.g.
		// "appId=com.aldelin.sgcp&appKey=key-1&userId=zhangsecret-1".
		request.setSign(DigestUtils.md5Hex("appId=" + NS + "&appKey=key-1&userId=zhang" + "secret-1"));

		Result created = MsgTokenApi.createToken(server.apiUrl("createToken"), request);
		assertEquals(0, created.get("code"));
		// On success "data" holds the token string used for the following sends.
		String token = (String) created.get("data");
		MsgTokenApi.sendMsgByToken(server.apiUrl("sendMsgByToken"), MsgAuthUtil.wrapMsgTokenInfo(chat(null, "凭令牌发送", "li"), token));
		assertEquals("chat 凭令牌发送", events.poll(10, TimeUnit.SECONDS));

		// Removal reuses the same signed request, which names app key and user.
		MsgTokenApi.removeToken(server.apiUrl("removeToken"), request);
		assertEquals("token无效", MsgTokenApi.sendMsgByToken(server.apiUrl("sendMsgByToken"),
				MsgAuthUtil.wrapMsgTokenInfo(chat(null, "再发一次", "li"), token)).get("msg"));
		// The sign still covers userId "zhang", so changing the user to "wang" makes it mismatch
		// and createToken is expected to refuse it.
		request.setUserId("wang");
		assertEquals("签名不正确", MsgTokenApi.createToken(server.apiUrl("createToken"), request).get("msg"));
	}
}
