/*
 * Tests the my-event form against the driver's server: adding an event with every field and
 * attachment kind, refusing incomplete forms, editing an event and removing its recording,
 * attaching a video clip, and viewing records read-only. Each test opens the list through
 * MyEventScreens.openList with a login and reads the stored events through
 * AppDriver.server().myEvents(), using last for a just-added event and byId for a known one. setUp
 * sets the "amap.*" system properties the add test expects in the address and the saved x and y;
 * tearDown clears them and the audio source record installs. byId is also used by the evaluate
 * test.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.tap;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.text;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.PlayVideoActivity;
import com.aldelin.sgcp.widget.HorizontalListView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEventActivityTest {

	/**
	 * The running test's driver, so record and takePhoto need no argument; each test assigns it
	 * first.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		// The latitude is expected back as the saved x, the longitude as y.
		System.setProperty("amap.latitude", "30.2802");
		System.setProperty("amap.longitude", "120.1633");
		System.setProperty("amap.address", "东湖社区5号楼");
	}

	@After
	public void tearDown() {
		System.clearProperty("amap.latitude");
		System.clearProperty("amap.longitude");
		System.clearProperty("amap.address");
		// Clears the microphone source record set, so the next test starts without it.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void addsAnEventWithTypeNatureLocationPhotoAndRecording() throws Exception {
		app = MyEventScreens.openList("wangli", "wangli123");
		app.step("click moodlog_addId");
		Activity form = app.activity();
		assertTrue(form instanceof MyEventActivity);
		// A new form is prefilled with the org and with the address from amap.address.
		assertEquals("东湖社区", text(app, R.id.input_org));
		assertEquals("东湖社区5号楼", text(app, R.id.input_address));

		// check_event decides which checks apply; the refusal test clicks it twice and gets a
		// different message each time.
		app.step("click check_event");
		type(app, R.id.input_issue_name, "楼道电线私拉");
		type(app, R.id.input_party_name, "孙强");
		type(app, R.id.input_mobile, "13912345678");
		pickType(app, "治安隐患", "消防隐患");
		assertEquals("消防隐患", text(app, R.id.input_issue_type));
		tap(form.findViewById(R.id.input_issue_scale));
		app.waitFor(500);
		choose(app, "较大事件");
		// The date picker's "确定" fills in the current time, so only its pattern is checked next.
		tap(form.findViewById(R.id.input_occur_date));
		clickInDialog(app, "确定");
		assertTrue(text(app, R.id.input_occur_date).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		app.step("type inputrecorder_edittext 5号楼楼道有电线私拉给电动车充电");
		// The recording and the photo become the event's two files.
		record();
		takePhoto();

		app.step("click moodlog_addId");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof MyEventListActivity);
		JsonObject event = last();
		assertEquals("楼道电线私拉", event.get("name").getAsString());
		assertEquals("孙强", event.get("partiesName").getAsString());
		// Picker labels are stored as ids: type "消防隐患" as 2101, scale "较大事件" as 1031.
		assertEquals("2101", event.get("issueTypeId").getAsString());
		assertEquals("1031", event.get("issueKindId").getAsString());
		assertEquals("东湖社区5号楼", event.get("address").getAsString());
		assertEquals("30.2802", event.get("x").getAsString());
		assertEquals("120.1633", event.get("y").getAsString());
		assertTrue(event.get("pegBoo").getAsBoolean());
		// A new event is stored in state 0 and listed as "未受理".
		assertEquals(0, event.get("state").getAsInt());
		List<String> parts = new ArrayList<>();
		// Builds part:extension pairs; a file named a.mp3 in part summaryAttachFiles gives
		// "summaryAttachFiles:mp3", since the regex strips everything up to the last dot.
		for (JsonElement file : event.getAsJsonArray("files")) {
			parts.add(file.getAsJsonObject().get("part").getAsString() + ":"
					+ file.getAsJsonObject().get("name").getAsString().replaceAll(".*\\.", ""));
		}
		assertTrue(parts.toString(), parts.contains("summaryAttachFiles:mp3"));
		assertEquals(2, parts.size());
		// Either of the two files may be the photo's contentAttachFiles part.
		assertTrue(parts.toString(), parts.get(0).startsWith("contentAttachFiles:") || parts.get(1).startsWith("contentAttachFiles:"));
		// As the expected strings show, a list row joins its content, state label and action texts
		// with " | ".
		assertTrue(MyEventScreens.rows(app).contains("5号楼楼道有电线私拉给电动车充电 | 未受理 | 编辑删除"));
	}

	@Test
	public void aSubmitIsRefusedUntilTheFormIsComplete() {
		app = MyEventScreens.openList("wangli", "wangli123");
		app.step("click moodlog_addId");
		// Counted after the form opens, so the last check proves no refused submit reached the
		// server.
		int before = AppDriver.server().myEvents().size();

		// An empty form is refused first, for having no content, voice or attachment.
		app.step("click moodlog_addId");
		assertEquals("请至少输入内容、语音、附件中的一个", ShadowToast.getTextOfLatestToast());

		app.step("click check_event");
		app.step("type inputrecorder_edittext 有人占道");
		app.step("click moodlog_addId");
		assertEquals("请输入事件名称", ShadowToast.getTextOfLatestToast());

		app.step("click check_event");
		// A five-digit number must fail the mobile check.
		type(app, R.id.input_mobile, "12345");
		app.step("click moodlog_addId");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof MyEventActivity);
		assertEquals(before, AppDriver.server().myEvents().size());
	}

	@Test
	public void editsAnUnacceptedEventAndDeletesItsRecordingOnTheServer() throws Exception {
		app = MyEventScreens.openList("admin", "admin123");
		app.step("click moodlog_addId");
		app.step("type inputrecorder_edittext 小区门口垃圾满溢");
		record();
		app.step("click moodlog_addId");
		app.waitFor(1500);
		JsonObject added = last();
		// The event's only file is the recording, which the edit then removes.
		assertEquals(1, added.getAsJsonArray("files").size());

		MyEventScreens.row(app, "小区门口垃圾满溢").findViewById(R.id.tv_edit).performClick();
		app.waitFor(1500);
		assertTrue(app.activity() instanceof MyEventActivity);
		assertEquals(View.GONE, app.activity().findViewById(R.id.ll_check).getVisibility());
		assertEquals("小区门口垃圾满溢", ((android.widget.EditText) app.find("inputrecorder_edittext")).getText().toString());
		type(app, R.id.input_issue_name, "垃圾清运不及时");
		pickType(app, "城市管理", "市政设施损坏");
		app.step("click audio_info_layout");
		// Removing the recording is expected to delete its file on the server before the form is
		// submitted, as the check after the wait shows.
		app.step("click recorder_remove");
		app.waitFor(1000);
		assertEquals(0, byId(added.get("id").getAsString()).getAsJsonArray("files").size());

		app.step("click moodlog_addId");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject edited = byId(added.get("id").getAsString());
		assertEquals("垃圾清运不及时", edited.get("name").getAsString());
		// The new small type "市政设施损坏" is stored as 2201.
		assertEquals("2201", edited.get("issueTypeId").getAsString());
	}

	@Test
	public void aCapturedClipPlaysAndIsUploadedWithTheEvent() {
		app = MyEventScreens.openList("wangli", "wangli123");
		app.step("click moodlog_addId");
		app.step("type inputrecorder_edittext 健身器材损坏");
		app.step("click attachment_icon_show");
		// The video button adds a clip at once, as the attachment count of 1 shows.
		app.step("click attachment_icon_video");
		assertEquals("附件(1)", ((TextView) app.activity().findViewById(R.id.attachment_num_text)).getText().toString());
		((HorizontalListView) app.activity().findViewById(R.id.attachment_list)).getChildAt(0).performClick();
		// Lets the tap on the first attachment tile start playback; back returns to the form
		// before submit.
		app.settle();
		assertTrue(app.activity() instanceof PlayVideoActivity);
		app.step("back");

		app.step("click moodlog_addId");
		app.waitFor(1500);
		JsonObject file = last().getAsJsonArray("files").get(0).getAsJsonObject();
		// Clips go in the attachFiles part, unlike photos (contentAttachFiles) and recordings
		// (summaryAttachFiles).
		assertEquals("attachFiles", file.get("part").getAsString());
		assertTrue(file.get("name").getAsString().endsWith(".mp4"));
	}

	@Test
	public void viewShowsTheRecordReadOnlyAndTheReplyOnlyOnceReplied() {
		app = MyEventScreens.openList("admin", "admin123");
		MyEventScreens.search(app, "南山", null, false);
		app.step("click 早市摊贩占用人行道");
		app.waitFor(1000);
		Activity view = app.activity();
		assertTrue(view instanceof MyEventActivity);
		assertEquals("南山路占道经营", text(app, R.id.input_issue_name));
		assertEquals("占道经营", text(app, R.id.input_issue_type));
		assertEquals("一般事件", text(app, R.id.input_issue_scale));
		assertEquals("南山路菜场门口", text(app, R.id.input_address));
		// In view mode the pickers and the text inputs are both disabled.
		assertFalse(view.findViewById(R.id.input_issue_type).isEnabled());
		assertFalse(((com.aldelin.sgcp.widget.InputView) view.findViewById(R.id.input_issue_name)).getEditText().isEnabled());
		// The reply area shows for this replied record and is hidden for the second one opened.
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_reply).getVisibility());
		assertEquals("已联系城管劝导摊贩入市经营，感谢反映。", ((android.widget.TextView) view.findViewById(R.id.tv_reply)).getText().toString());

		// Back to the list to open a record with no reply.
		app.step("click moodlog_icon");
		app.step("click 东湖路88号门口路灯不亮已三天");
		app.waitFor(1000);
		assertEquals("东湖路路灯损坏", text(app, R.id.input_issue_name));
		assertEquals(View.GONE, app.activity().findViewById(R.id.ll_reply).getVisibility());
	}

	/** Big type, then a small type of it, then confirm. */
	static void pickType(AppDriver app, String bigType, String smallType) {
		tap(app.activity().findViewById(R.id.input_issue_type));
		// The type dialog's decor is kept before the big and small pickers open their own dialogs
		// on top, so the later lookups and the confirm click still reach it.
		View typeDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		tap(typeDialog.findViewById(R.id.issue_bigType));
		app.waitFor(500);
		choose(app, bigType);
		// The small types belong to the chosen big type, so this picker is opened only after the
		// big one.
		tap(typeDialog.findViewById(R.id.issue_smallType));
		app.waitFor(500);
		choose(app, smallType);
		MyEventScreens.click(app, typeDialog, "确定");
	}

	private void record() throws InterruptedException {
		// The shadow recorder takes its samples from the driver's microphone source.
		ShadowAudioRecord.setSource(AppDriver.MICROPHONE);
		InputViewWithMP3Recorder content = (InputViewWithMP3Recorder) app.activity().findViewById(R.id.issue_content);
		// Counted first so the loop below can see when the new recording is added.
		int before = content.getRecorders().size();
		app.step("click inputrecorder_icon_btn");
		// Two uvMeter clicks half a second of real time apart are expected to produce one clip.
		app.step("click uvMeter");
		Thread.sleep(500);
		app.step("click uvMeter");
		// Polls at most 100 times at 50 ms, about five seconds, since the recording arrives
		// asynchronously; the assert fails if none came.
		for (int i = 0; i < 100 && content.getRecorders().size() == before; i++) {
			app.waitFor(50);
		}
		assertEquals(before + 1, content.getRecorders().size());
	}

	/** The driver's camera answers the capture request with a small PNG. */
	private void takePhoto() {
		app.step("click attachment_icon_show");
		app.step("click attachment_icon_image");
		choose(app, "拍照");
		app.settle();
	}

	static JsonObject byId(String id) {
		for (JsonObject event : AppDriver.server().myEvents()) {
			if (event.get("id").getAsString().equals(id)) {
				return event;
			}
		}
		// An unknown id yields null, so callers fail on their next get.
		return null;
	}

	static JsonObject last() {
		List<JsonObject> events = AppDriver.server().myEvents();
		// Added events are expected at the end; an empty list throws IndexOutOfBoundsException
		// here.
		return events.get(events.size() - 1);
	}
}
