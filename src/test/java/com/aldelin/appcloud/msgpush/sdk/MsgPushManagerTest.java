/*
 * Robolectric tests drive the MsgPushManager singleton against a PushServer that is started once
 * and kept in a static field. The manager is set up by building a MsgConfig, calling init, and
 * then logging in from the connect listener. Every callback, from the manager or from a second
 * plain socket.io client, appends a string or a result to one blocking queue. Each test thread
 * reads that queue through next(), so each assertion checks what arrived and in which order.
 * tearDown destroys the manager's session and disconnects the peer, so each test starts from init
 * again.
 */
package com.aldelin.appcloud.msgpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.appcloud.msgpush.sdk.bean.RoomBaseBean;
import com.aldelin.appcloud.msgpush.sdk.bean.RoomBean;
import com.aldelin.appcloud.msgpush.sdk.notification.NotificationConfig;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.MsgApi;
import com.aldelin.messagecenter.api.Result;
import com.aldelin.messagecenter.api.SimpleMsgInfo;
import com.aldelin.messagecenter.api.UserInfo;
import com.aldelin.sgcp.stubserver.PushServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgPushManagerTest {

	/**
	 * Client namespace shared by the manager and the peer; a peer login id is NS, a colon, then
	 * the user name.
	 */
	private static final String NS = "com.aldelin.sgcp";

	/**
	 * Static, so one server is shared by every test in the class; moved is started lazily and only
	 * by the reconnect test.
	 */
	private static PushServer server;
	private static PushServer moved;
	private Socket peer;
	/**
	 * Written from socket and callback threads and read only by the test thread through next(), so
	 * it needs a thread-safe queue.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	/**
	 * A singleton, so its state outlives each test; tearDown's onDestroy is what separates the
	 * tests.
	 */
	private final MsgPushManager manager = MsgPushManager.getInstance();

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = PushServer.start();
		}
	}

	@After
	public void tearDown() {
		// Runs after every test because the same manager instance serves the next test.
		manager.onDestroy();
		if (peer != null) {
			peer.disconnect();
		}
	}

	/**
	 * Points the socket URL and all four HTTP endpoints at the given server, so the same builder
	 * serves the first server and the moved one.
	 */
	private MsgConfig config(PushServer on) {
		MsgConfig config = new MsgConfig();
		config.setContext(RuntimeEnvironment.getApplication());
		config.setSocketUrl(on.socketUrl(PushServer.USER_NAMESPACE));
		config.setClientNameSpace(NS);
		config.setSendUrl(on.apiUrl("sendMsg"));
		config.setGetRoomMembersUrl(on.apiUrl("getRoomMembers"));
		config.setGetMyRoomsUrl(on.apiUrl("getMyRooms"));
		config.setGetOfflineMsgsByUrl(on.apiUrl("getOfflineMsgs"));
		return config;
	}

	/** The host's start: configure, init, and log in once connected. */
	private void startAndLogin(MsgConfig config, String userName) throws InterruptedException {
		// login is issued from the connect listener, so it runs only once the socket is connected;
		// its callback must put "login <name>" on the queue within ten seconds, or next() returns
		// null and the assertion fails.
		config.setConnectListener(args -> manager.login(userName, a -> events.add("login " + userName)));
		manager.init(config);
		assertEquals("login " + userName, next());
	}

	/** A second device: a plain socket.io client logged in under its client id. */
	private void startPeer(String userName, String... eventTypes) throws Exception {
		IO.Options options = new IO.Options();
		// forceNew makes IO.socket open its own manager instead of reusing a cached one for the
		// same URL, so the peer has a separate connection from the manager's. websocket alone
		// skips the polling transport.
		options.forceNew = true;
		options.transports = new String[]{"websocket"};
		peer = IO.socket(server.socketUrl(PushServer.USER_NAMESPACE), options);
		// Handlers are registered before connect, so the server's login echo cannot be missed.
		peer.on("login", args -> events.add("peer login " + args[0]));
		for (String type : eventTypes) {
			// Each listed event type is queued as "peer <type> <first argument>", for example
			// "peer chat " followed by the message content.
			peer.on(type, args -> events.add("peer " + type + " " + args[0]));
		}
		peer.connect();
		// The socket.io client buffers this emit until the connection is open, so it may be called
		// straight after connect.
		peer.emit("login", NS + ":" + userName);
		assertEquals("peer login " + NS + ":" + userName, next());
	}

	private Object next() throws InterruptedException {
		// Returns null after ten seconds without an event, so a missing event shows up as an
		// equality failure against null.
		return events.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * The content doubles as the message id. The targets are the user names that the message is
	 * addressed to.
	 */
	private static MessageInfo message(String type, String content, String... targets) {
		MessageInfo info = new MessageInfo();
		info.setNamespace(PushServer.USER_NAMESPACE);
		info.setClientNamespace(NS);
		info.setMgsId(content);
		info.setMsgType(type);
		info.setMsgContent(content);
		info.setTargetClientId(targets);
		return info;
	}

	@Test
	public void twoLoggedInClientsSendToEachOther() throws Exception {
		startAndLogin(config(server), "zhang");
		assertTrue(manager.isLogined());
		startPeer("li", "chat");
		manager.regListener("chat", args -> events.add("zhang chat " + args[0]));

		// The send result and the peer's delivery come on different paths and may arrive in either
		// order, so both of the next two events are checked against each expected value.
		manager.sendMsg(message("chat", "你好，李", "li"), result -> events.add(result.get("code")));
		Object first = next();
		Object second = next();
		assertTrue(first + " / " + second, "peer chat 你好，李".equals(first) || "peer chat 你好，李".equals(second));
		// The result's code is compared as a boxed Integer 0, not as a string.
		assertTrue(first + " / " + second, Integer.valueOf(0).equals(first) || Integer.valueOf(0).equals(second));

		// Sends straight through the server's HTTP API, bypassing the manager, to test the
		// manager's receiving side.
		assertEquals(0, MsgApi.sendMsg(server.apiUrl("sendMsg"), message("chat", "收到", "zhang")).get("code"));
		assertEquals("zhang chat 收到", next());
	}

	@Test
	public void aMessageToALoggedOutClientArrivesWithItsNextLogin() throws Exception {
		startAndLogin(config(server), "zhang");
		manager.logout();
		// Gives the logout time to reach the server before the send, so the message is kept for
		// later and not delivered.
		Thread.sleep(300);

		Result sent = MsgApi.sendMsg(server.apiUrl("sendMsg"), message("chat", "离线时发的", "zhang"));
		// The server answers with the client ids it kept the message for: here one entry, NS
		// followed by ":zhang".
		assertEquals(JSONArray.parseArray("[\"" + NS + ":zhang\"]"), ((JSONObject) sent.get("data")).getJSONArray("kept"));

		manager.login("zhang", args -> events.add("login again"));
		assertEquals("login again", next());
		UserInfo user = new UserInfo();
		user.setUserId("zhang");
		manager.getOfflineMsg(user, list -> events.add(list));
		@SuppressWarnings("unchecked")
		List<SimpleMsgInfo> offline = (List<SimpleMsgInfo>) next();
		assertEquals(1, offline.size());
		assertEquals("离线时发的", offline.get(0).getMsgContent());
		assertEquals("chat", offline.get(0).getMsgType());

		// A second fetch returns an empty list, so each offline message is handed out only once.
		manager.getOfflineMsg(user, list -> events.add(list));
		assertEquals(0, ((List<?>) next()).size());
	}

	@Test
	public void aRoomJoinIsAnnouncedAndShowsInTheMembersAndMyRooms() throws Exception {
		startAndLogin(config(server), "zhang");
		manager.regJoinRoomListener(bean -> events.add("joined " + bean.getRoom() + " " + bean.getUserId()));
		manager.regLeaveRoomListener(bean -> events.add("leaved " + bean.getRoom() + " " + bean.getUserId()));
		RoomBean room = new RoomBean();
		room.setNamespace(PushServer.USER_NAMESPACE);
		room.setRoom("东湖社区");
		room.setUserId("zhang");

		// The join answer and the joined announcement race, so the announcement is looked for in
		// either of the next two events.
		manager.joinRoom(room, result -> events.add("join answered"));
		Object first = next();
		Object second = next();
		assertTrue(first + " / " + second, "joined 东湖社区 zhang".equals(first) || "joined 东湖社区 zhang".equals(second));

		RoomBaseBean query = new RoomBaseBean();
		query.setNamespace(PushServer.USER_NAMESPACE);
		query.setRoom("东湖社区");
		query.setUserId("zhang");
		manager.getRoomMembers(query, result -> events.add(result.get("data")));
		assertEquals(JSONArray.parseArray("[\"zhang\"]"), next());
		manager.getMyRooms(query, result -> events.add(result.get("data")));
		assertEquals(JSONArray.parseArray("[\"东湖社区\"]"), next());

		manager.leaveRoom(room, result -> events.add("leave answered"));
		first = next();
		second = next();
		assertTrue(first + " / " + second, "leaved 东湖社区 zhang".equals(first) || "leaved 东湖社区 zhang".equals(second));
		manager.getRoomMembers(query, result -> events.add(result.get("data")));
		// After leaving, the member list is an empty array rather than a missing value.
		assertEquals(new JSONArray(), next());
	}

	@Test
	public void aPushNotifyEventShowsANotificationThatOpensTheNamedPage() throws Exception {
		startAndLogin(config(server), "zhang");
		NotificationConfig notify = new NotificationConfig();
		notify.context = RuntimeEnvironment.getApplication();
		notify.type = "push";
		notify.SmallIcon = android.R.drawable.stat_notify_chat;
		// Registering with a NotificationConfig of type push makes a "notify" message post a
		// system notification as well as call the listener.
		manager.regListener("notify", args -> events.add("notify"), notify);

		// The content is JSON with a title, a text, openAppType 1, an activity class as
		// openAppPath, and openAppParams as a nested JSON string holding id 7.
		MsgApi.sendMsg(server.apiUrl("sendMsg"), message("notify",
				"{\"title\":\"新事件\",\"content\":\"东湖社区有一件待办\",\"openAppType\":1,"
						+ "\"openAppPath\":\"com.aldelin.sgcp.android.activity.LaunchActivity\",\"openAppParams\":\"{\\\"id\\\":\\\"7\\\"}\"}",
				"zhang"));
		assertEquals("notify", next());

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so this polls up to 100 times 50 ms, which is
		// five seconds.
		for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
			Thread.sleep(50);
		}
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("新事件", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("东湖社区有一件待办", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The pending intent's saved intent targets the class named in openAppPath and carries the
		// openAppParams keys as string extras.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.aldelin.sgcp.android.activity.LaunchActivity", opens.getComponent().getClassName());
		assertEquals("7", opens.getStringExtra("id"));
	}

	@Test
	public void aNewSocketUrlReconnectsThereWithTheListenersReplayed() throws Exception {
		startAndLogin(config(server), "zhang");
		manager.regListener("chat", args -> events.add("zhang chat " + args[0]));
		// A second server is started lazily; calling init again with its URLs must reconnect
		// there.
		if (moved == null) {
			moved = PushServer.start();
		}
		MsgConfig config = config(moved);
		config.setConnectListener(args -> manager.login("zhang", a -> events.add("login on the new server")));
		manager.init(config);
		// The chat listener was registered before the second init, so the message below proves
		// that the listeners were carried over to the new socket.
		assertEquals("login on the new server", next());
		assertNotNull(MsgApi.sendMsg(moved.apiUrl("sendMsg"), message("chat", "换了服务器", "zhang")));
		assertEquals("zhang chat 换了服务器", next());
	}
}
