/*
 * Runs HttpClient against a JDK HttpServer on a free loopback port, so requests travel over real
 * sockets. Asynchronous calls report to Recorder, which keeps idling the Robolectric main looper
 * until a success or an error arrives; the sync variants return the body directly. The /echo
 * handler reflects the method, query, content type, chosen headers and body as JSON, so each test
 * checks what the client really sent. The server starts once for the class and stops after all
 * tests, and the shared client instance is set up again before each test.
 */
package com.aldelin.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private static HttpServer server;
	private static String base;

	/** A loopback server: /echo answers the request as JSON, /login sets a cookie, /file sends
	 * 200 000 bytes, /users a JSON list, /lines two lines of text, /slow answers after two seconds,
	 * /broken with 500. */
	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port; base is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", ex -> {
			JsonObject echo = new JsonObject();
			echo.addProperty("method", ex.getRequestMethod());
			echo.addProperty("query", ex.getRequestURI().getRawQuery());
			echo.addProperty("type", ex.getRequestHeaders().getFirst("Content-Type"));
			echo.addProperty("cookie", ex.getRequestHeaders().getFirst("Cookie"));
			echo.addProperty("token", ex.getRequestHeaders().getFirst("X-Token"));
			echo.addProperty("app", ex.getRequestHeaders().getFirst("X-App"));
			// The body is decoded as UTF-8 so that form, JSON and multipart bodies, including
			// Chinese text, can be searched as strings.
			echo.addProperty("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(ex, 200, echo.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/login", ex -> {
			// Path=/ makes the cookie apply to every path on this server, so the later /echo
			// request carries it.
			ex.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/");
			reply(ex, 200, "ok".getBytes());
		});
		// Sends 200 000 zero bytes; the download test compares both the saved file's length and
		// the reported total size to this count.
		server.createContext("/file", ex -> reply(ex, 200, new byte[200000]));
		server.createContext("/users", ex -> reply(ex, 200,
				"[{\"name\":\"wangli\",\"age\":31},{\"name\":\"admin\",\"age\":40}]".getBytes()));
		server.createContext("/lines", ex -> reply(ex, 200, "first\nsecond".getBytes()));
		// The two-second delay keeps the request in flight when it is cancelled 200 ms after
		// starting. If the thread is interrupted, it returns without replying.
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			reply(ex, 200, "late".getBytes());
		});
		server.createContext("/broken", ex -> reply(ex, 500, "down".getBytes()));
		// A cached pool runs each exchange on its own thread, so the sleeping /slow handler does
		// not hold up other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Passing the exact length sets a fixed Content-Length, and closing the stream completes the
	 * exchange.
	 */
	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Public, with fields named like the keys in the /users JSON, so the converter can fill them.
	 */
	public static class User {
		String name;
		int age;
	}

	/** Records what the library calls back. */
	static class Recorder implements HttpObjectCallback {
		String result;
		String error;
		Object object;
		String started;
		final List<Integer> progress = new ArrayList<>();
		long total;

		@Override
		public void onSuccess(String result, Object tag) {
			this.result = result;
		}

		@Override
		public void onError(String error, Object tag) {
			this.error = error;
		}

		@Override
		public void onSuccess(Object object, String result, Object tag) {
			this.object = object;
			this.result = result;
		}

		@Override
		public void onStart(String item, Object tag) {
			started = item;
		}

		@Override
		public void onProgress(int value, Object tag) {
			progress.add(value);
		}

		@Override
		public void onProgressDetail(int value, long currentSize, long totalSize, long speed, Object tag) {
			total = totalSize;
		}

		/**
		 * Polls every 10 ms for up to 10 s, idling the main looper each time so callbacks posted
		 * there can run. On timeout it returns anyway with result and error still null.
		 */
		Recorder await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (result == null && error == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return this;
		}

		/**
		 * Valid only after a successful /echo call; a null or non-JSON result makes parsing throw.
		 */
		JsonObject echo() {
			return JsonParser.parseString(result).getAsJsonObject();
		}
	}

	private HttpClient client;

	@Before
	public void setUp() {
		// The common header goes on every request, which the header test confirms on /echo.
		client = HttpClient.getInstance().commonHeaders("X-App", "sgcp");
		client.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void getAndPostSendTheirParameters() throws Exception {
		RequestParams params = new RequestParams();
		params.set("q", "grid");
		params.set("page", 2);
		// Two values under one key both reach the query, in insertion order, as id=3&id=4.
		params.setSameKeyParams("id", 3);
		params.setSameKeyParams("id", 4);
		params.set("draft", "x");
		// The removed key must not appear in the query.
		params.removeKey("draft");

		Recorder get = new Recorder();
		client.get(new BaseHttpRequest(base + "/echo", params, get, "g"));
		String query = get.await().echo().get("query").getAsString();
		assertTrue(query, query.contains("q=grid") && query.contains("page=2") && query.contains("id=3&id=4"));
		assertFalse(query.contains("draft"));

		Recorder post = new Recorder();
		BaseHttpRequest form = new BaseHttpRequest(base + "/echo", params, post, "p");
		form.setContentType(ContentType.APPLICATION_X_WWW_FORM_URLENCODED);
		client.post(form);
		JsonObject echo = post.await().echo();
		assertEquals("POST", echo.get("method").getAsString());
		assertTrue(echo.get("type").getAsString().startsWith("application/x-www-form-urlencoded"));
		assertTrue(echo.get("body").getAsString().contains("id=3&id=4"));

		// With no content type set, this post goes out as multipart/form-data, as the echoed type
		// shows.
		String sync = client.postSync(new BaseHttpRequest(base + "/echo", params, null, null));
		assertTrue(sync, sync.contains("multipart/form-data") && sync.contains("grid"));

		RequestParams ids = new RequestParams();   // same-key values alone still go into the URL
		ids.setSameKeyParams("id", 5);
		ids.setSameKeyParams("id", 6);
		String onlySameKey = client.getSync(new BaseHttpRequest(base + "/echo", ids, null, null));
		// Same-key values alone still produce the query id=5&id=6.
		assertTrue(onlySameKey, onlySameKey.contains("\"query\":\"id=5&id=6\""));
		// The plain-text body comes back unchanged, line break included.
		assertEquals("first\nsecond", client.getSync(new BaseHttpRequest(base + "/lines", null, null, null)));
	}

	@Test
	public void postsAJsonBody() throws Exception {
		Recorder recorder = new Recorder();
		BaseHttpRequest request = new BaseHttpRequest(base + "/echo", null, recorder, null);
		request.setContentType(ContentType.APPLICATION_JSON);
		// The JSON string is sent as the body exactly as given, and the echoed body must match it
		// character for character.
		request.setJsonBody("{\"issue\":7}");
		client.post(request);
		JsonObject echo = recorder.await().echo();
		assertTrue(echo.get("type").getAsString().startsWith("application/json"));
		assertEquals("{\"issue\":7}", echo.get("body").getAsString());
	}

	@Test
	public void uploadsFilesWithProgress() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		File voice = File.createTempFile("voice", ".mp3");
		Files.write(photo.toPath(), new byte[100000]);
		Files.write(voice.toPath(), "mp3".getBytes());

		RequestParams params = new RequestParams();
		params.set("photo", photo);
		params.set("voice", voice);
		Recorder byKey = new Recorder();
		client.uploadMultiFile(new BaseHttpRequest(base + "/echo", params, byKey, null));
		String body = byKey.await().echo().get("body").getAsString();
		assertTrue(body.contains("name=\"photo\"; filename=\"" + photo.getName()));
		assertTrue(body.contains("name=\"voice\"; filename=\"" + voice.getName()));
		assertEquals("开始上传", byKey.started);
		// Upload progress ends at 100, after onStart has reported 开始上传.
		assertEquals(100, (int) byKey.progress.get(byKey.progress.size() - 1));

		RequestParams same = new RequestParams();
		same.setSameKeyFile("attachments", Arrays.asList(photo, voice));
		same.set("title", "现场");
		Recorder sameKey = new Recorder();
		client.uploadMultiFileSameKeyWithParams(new BaseHttpRequest(base + "/echo", same, sameKey, null));
		body = sameKey.await().echo().get("body").getAsString();
		// Splitting with limit -1 and subtracting one counts occurrences: two parts named
		// attachments give three pieces, so 2.
		assertEquals(2, body.split("name=\"attachments\"", -1).length - 1);
		assertTrue(body.contains("现场"));
	}

	@Test
	public void downloadsToTheNamedFile() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		RequestParams params = new RequestParams();
		params.setSaveDir(dir.getPath());
		params.setSaveName("notice.pdf");
		Recorder recorder = new Recorder();
		client.downloadFile(new BaseHttpRequest(base + "/file", params, recorder, null));

		// On success, the download's result string is the path of the saved file, built from the
		// save directory and the save name.
		File saved = new File(recorder.await().result);
		assertEquals(new File(dir, "notice.pdf"), saved);
		assertEquals(200000, saved.length());
		assertEquals(200000, recorder.total);
		assertEquals("开始下载", recorder.started);
	}

	@Test
	public void convertsTheAnswerToObjects() throws Exception {
		Recorder recorder = new Recorder();
		BaseHttpRequest request = new BaseHttpRequest(base + "/users", null, recorder, null);
		// OBJECT_LIST with User turns the JSON array into a List of User objects.
		request.setConvertObjType(new HttpConvertObjType(HttpConvertObjType.OBJECT_LIST, User.class));
		client.get(request);
		List<?> users = (List<?>) recorder.await().object;
		assertEquals("wangli", ((User) users.get(0)).name);
		assertEquals(40, ((User) users.get(1)).age);

		BaseHttpRequest sync = new BaseHttpRequest(base + "/echo", null, null, null);
		sync.setConvertObjType(new HttpConvertObjType(JsonObject.class));
		assertEquals("GET", ((JsonObject) client.getSyncObject(sync)).get("method").getAsString());
	}

	@Test
	public void sendsHeadersAndKeepsCookies() throws Exception {
		Recorder login = new Recorder();
		// The login reply stores the sid cookie, and the next request to this server sends it
		// back.
		client.get(new BaseHttpRequest(base + "/login", null, login, null));
		assertEquals("ok", login.await().result);

		Recorder recorder = new Recorder();
		BaseHttpRequest request = new BaseHttpRequest(base + "/echo", null, recorder, null);
		request.getHttpHeader().put("X-Token", "t-1");
		client.get(request);
		JsonObject echo = recorder.await().echo();
		assertEquals("t-1", echo.get("token").getAsString());
		assertEquals("sgcp", echo.get("app").getAsString());
		// Only the name=value pair arrives, without the Path attribute.
		assertEquals("sid=s42", echo.get("cookie").getAsString());

		List<Cookie> cookies = client.getAllCookies();
		assertEquals("s42", cookies.get(0).value());
	}

	@Test
	public void cancelledAndFailedRequestsReportErrors() throws Exception {
		Recorder slow = new Recorder();
		client.get(new BaseHttpRequest(base + "/slow", null, slow, "slow"));
		// Gives the request time to reach the server before it is cancelled by its tag.
		Thread.sleep(200);
		client.cancelRequest("slow");
		assertNotNull(slow.await().error);
		assertEquals(null, slow.result);

		Recorder broken = new Recorder();
		client.get(new BaseHttpRequest(base + "/broken", null, broken, null));
		// A 500 status arrives through onError, and the error text contains the status code.
		assertTrue(broken.await().error.contains("500"));
	}
}
