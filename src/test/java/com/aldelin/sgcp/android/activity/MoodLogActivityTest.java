/*
 * Robolectric tests that log in as admin and drive the mood log screen through AppDriver and the
 * shared WorkRecordScreens steps. The @Before method opens the screen and waits for a seeded row,
 * so each test starts from a loaded list. Each test then covers one flow: a log's full life from
 * adding to deleting, the add form surviving recreation, commenting on a log from the spinner's
 * third list, or the title search. The row, field and showList helpers wrap the list and form
 * lookups, and the tall-screen qualifier lets the list lay out more rows at once.
 */
package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.android.activity.WorkRecordScreens.input;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.text;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MoodLogActivityTest {

	/**
	 * Id name of the log list, which every WorkRecordScreens list helper takes to find the rows.
	 */
	private static final String LIST = "moodlog_list";

	/**
	 * JUnit builds a new instance for each test, so every test gets its own driver.
	 */
	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openLogs() {
		WorkRecordScreens.open(app, "admin", "admin123", MoodLogActivity.class, null);
		waitForRow(app, LIST, R.id.moodlog_title, "东湖路夜市噪音扰民", true);
	}

	private View row(String title) {
		return WorkRecordScreens.row(app, LIST, R.id.moodlog_title, title);
	}

	private InputView field(int id) {
		// Form fields are looked up by resource id inside the view of whatever
		// WorkRecordScreens.top returns, not by name through app.find.
		return (InputView) WorkRecordScreens.top(app).getView().findViewById(id);
	}

	/**
	 * The spinner position picks which list of logs is shown; the tests use 1 and 2, and both show
	 * the row 独居老人取暖需求.
	 */
	private void showList(int position, String title) {
		((Spinner) app.find("moodlog_spinner")).setSelection(position);
		// A fixed pause lets the new selection start its load before the polling for the expected
		// row begins.
		app.waitFor(1500);
		waitForRow(app, LIST, R.id.moodlog_title, title, true);
	}

	@Test
	public void aLogIsAddedWithAFileViewedUpdatedAndDeleted() throws Exception {
		// The add form opens with the logged-in user's name, 管理员, already in the belonger field.
		app.step("click moodlog_addId");
		assertEquals("新增民情日志", WorkRecordScreens.barText(app, R.id.moodlog_title));
		assertEquals("管理员", field(R.id.moodlog_belonger).getText());
		field(R.id.moodlog_title).setText("湖滨小区路灯不亮");
		field(R.id.moodlog_address).setText("湖滨小区");
		((InputViewWithMP3Recorder) app.find("moodlog_content")).setText("北门路灯损坏多日");
		WorkRecordScreens.pickPicture(app, "lamp.png");
		// On the form, the bar's moodlog_searchId button saves, and the new title is then awaited
		// in the list.
		app.step("click moodlog_searchId");
		waitForRow(app, LIST, R.id.moodlog_title, "湖滨小区路灯不亮", true);

		// Clicking the row background opens the read-only view, where the save button is hidden
		// and the one picked picture shows as 附件(1).
		WorkRecordScreens.clickAndWait(app, row("湖滨小区路灯不亮").findViewById(R.id.moodlog_item_bg));
		assertEquals("查看民情日志", WorkRecordScreens.barText(app, R.id.moodlog_title));
		assertEquals(View.GONE, app.find("moodlog_searchId").getVisibility());
		assertEquals("附件(1)", text(app, "attachment_num_text"));
		// Looked up only to see that the view shows the no-comments text.
		app.find("暂无点评");
		// Here the add-button id leaves the view, since the next step finds the row in the list
		// again.
		app.step("click moodlog_addId");

		WorkRecordScreens.clickAndWait(app, row("湖滨小区路灯不亮").findViewById(R.id.moodlog_edit));
		assertEquals("修改民情日志", WorkRecordScreens.barText(app, R.id.moodlog_title));
		((InputViewWithMP3Recorder) app.find("moodlog_summary")).setText("已报修");
		// Removing the only attachment is why the counter below reads 附件 with no count.
		WorkRecordScreens.deleteFirstAttachment(app);
		app.step("click moodlog_searchId");
		waitForRow(app, LIST, R.id.moodlog_title, "湖滨小区路灯不亮", true);
		WorkRecordScreens.clickAndWait(app, row("湖滨小区路灯不亮").findViewById(R.id.moodlog_item_bg));
		assertEquals("已报修", ((InputViewWithMP3Recorder) app.find("moodlog_summary")).getText());
		assertEquals("附件", text(app, "attachment_num_text"));
		app.step("click moodlog_addId");

		// Delete asks for confirmation; after a reload the row must be gone while the seeded log
		// stays, so only the chosen log was removed.
		row("湖滨小区路灯不亮").findViewById(R.id.moodlog_delete).performClick();
		app.step("click 确定");
		WorkRecordScreens.reload(app, LIST);
		List<String> rows = waitForRow(app, LIST, R.id.moodlog_title, "湖滨小区路灯不亮", false);
		assertFalse(rows.toString(), rows.contains("湖滨小区路灯不亮"));
		assertTrue(rows.toString(), rows.contains("东湖路夜市噪音扰民"));
	}

	@Test
	public void theAddFormIsBackAfterTheScreenIsRecreated() {
		app.step("click moodlog_addId");
		// Recreating the activity stands for a configuration change; the add form and its save
		// button must come back.
		app.activity().recreate();
		app.settle();
		assertEquals("新增民情日志", WorkRecordScreens.barText(app, R.id.moodlog_title));
		assertEquals(View.VISIBLE, app.find("moodlog_searchId").getVisibility());
	}

	@Test
	public void aSubordinateLogIsCommentedAndItsCommentsListedInBothPlaces() {
		showList(2, "独居老人取暖需求");
		// In this list the row offers a comment button but hides delete.
		assertEquals(View.GONE, row("独居老人取暖需求").findViewById(R.id.moodlog_delete).getVisibility());
		row("独居老人取暖需求").findViewById(R.id.moodlog_comment).performClick();
		app.settle();
		assertTrue(app.activity() instanceof MoodCommentActivity);
		assertEquals("独居老人取暖需求", text(app, "moodcomment_title"));
		app.step("click moodcomment_send");
		// An empty comment is refused with a toast before anything is sent.
		assertEquals("点评内容不能为空", ShadowToast.getTextOfLatestToast());
		// The string holds 101 NUL chars turned into 101 copies of 长, one over the 100-character
		// limit checked next.
		app.step("type moodcomment_edittext " + new String(new char[101]).replace('\0', '长'));
		app.step("click moodcomment_send");
		assertEquals("点评内容不能超过100字", ShadowToast.getTextOfLatestToast());
		app.step("type moodcomment_edittext 已联系社区更换取暖器");
		app.step("click moodcomment_send");
		// The accepted comment needs the server's answer before the success toast appears and the
		// screen returns to the log list.
		app.waitFor(1000);
		assertEquals("点评成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof MoodLogActivity);

		showList(2, "独居老人取暖需求");
		// The count label is polled up to 30 times at 100 ms, as the reloaded row may still show
		// the old count.
		for (int i = 0; i < 30 && !"共1条点评".equals(((TextView) row("独居老人取暖需求").findViewById(R.id.moodlog_comment_num)).getText().toString()); i++) {
			app.waitFor(100);
		}
		View comments = row("独居老人取暖需求").findViewById(R.id.moodlog_comment_view_layout);
		assertEquals("已联系社区更换取暖器", ((TextView) comments.findViewById(R.id.moodlog_comment_one)).getText().toString());
		// Clicking the comment area opens the comment detail, which shows the author and the text.
		comments.performClick();
		app.settle();
		assertTrue(app.activity() instanceof MoodLogCommDetailActivity);
		assertEquals("管理员", text(app, "moodlog_detail_user"));
		assertEquals("已联系社区更换取暖器", text(app, "moodlog_detail_content"));
		// Leaves the detail for the log list, where showList finds the spinner.
		app.step("click moodlog_searchId");

		showList(1, "独居老人取暖需求");
		// In the second list the same log hides moodlog_layout and shows the comment text in
		// moodlog_content.
		assertEquals(View.GONE, row("独居老人取暖需求").findViewById(R.id.moodlog_layout).getVisibility());
		assertEquals("已联系社区更换取暖器",
				((TextView) row("独居老人取暖需求").findViewById(R.id.moodlog_content)).getText().toString());
	}

	@Test
	public void theSearchListsTheLogsWhoseTitleMatches() {
		showList(2, "东湖社区停车难");
		app.step("click moodlog_searchId");
		// 停车 matches only one seeded title, so the list must end up holding just that row.
		input(app, "dialog_moodlog_title").setText("停车");
		app.step("click ok");
		List<String> rows = waitForRow(app, LIST, R.id.moodlog_title, "独居老人取暖需求", false);
		assertEquals("[东湖社区停车难]", rows.toString());
	}
}
