/*
 * Exercises the issue lists against the fake server under two logins. The non-admin account
 * accepts issues and switches between its lists; admin supervises, urges and instructs from the
 * pending list. Rows are found by subject through the shared screen helpers, and actions run
 * through their dialogs. Results are checked on screen and in the server's stored issue and its
 * logs, and two tests edit a server issue by hand to stand for a change made elsewhere.
 */
package com.aldelin.sgcp.android.fragment;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInRow;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.dialog;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.row;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.titles;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;
import com.aldelin.sgcp.android.activity.issue.activity.PendingIssuesActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IssueFragmentTest {

	@Test
	public void theTitleSwitchesBetweenTheListsAndTheMenuSearchesTheShownOne() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		app.find("待办事件");
		assertTrue(titles(app).containsAll(Arrays.asList("占道经营投诉", "宠物扰民投诉")));
		assertFalse(titles(app).contains("违章搭建举报"));

		// Each list is reached through the title chooser; see showList.
		showList(app, "我的事件-在办");
		assertTrue(titles(app).contains("违章搭建举报"));
		showList(app, "我的事件-已办结");
		assertTrue(titles(app).contains("通道堆放自行车"));
		showList(app, "结案审核件");
		assertTrue(titles(app).contains("宠物扰民投诉"));
		showList(app, "退单审核件");
		assertTrue(titles(app).contains("违规养禽投诉"));

		shadowOf(app.activity()).clickMenuItem(R.id.issue_menu_search);
		app.settle();
		app.find("查询");
		// Searching by a service number narrows the shown list to the one match.
		type(dialog(), R.id.input_service_num, "SJ202612040009");
		clickInDialog(app, "确定");
		assertEquals(Arrays.asList("违规养禽投诉"), titles(app));
	}

	@Test
	public void acceptingMovesAnIssueToHandlingUnlessItWasAcceptedMeanwhile() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		assertEquals("受理", handleText(app, "占道经营投诉"));
		clickInRow(app, "占道经营投诉", R.id.issue_handle);
		app.find("受理人：");
		clickInDialog(app, "确定");
		assertEquals("受理成功", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("3");
		assertEquals(120, issue.get("stateCode").getAsInt());
		assertEquals("在东湖社区受理了事件", lastLog(issue).get("dealDescription").getAsString());
		// Once accepted, the row's button switches from 受理 to 办理.
		assertEquals("办理", handleText(app, "占道经营投诉"));

		clickInRow(app, "广告牌松动隐患", R.id.issue_handle);
		// The issue is marked accepted after the dialog opens and before it is confirmed, as if it
		// were accepted meanwhile. The accept then fails and no log is added.
		AppDriver.server().issue("15").addProperty("stateCode", 120);
		clickInDialog(app, "确定");
		assertEquals("失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, AppDriver.server().issue("15").getAsJsonArray("logs").size());
	}

	@Test
	public void aLeaderSupervisesUrgesAndInstructsFromARow() {
		AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");
		IssueScreens.open(app, PendingIssuesActivity.class);
		View supervision = row(app, "物业服务纠纷").findViewById(R.id.issue_supervision);
		assertEquals(View.VISIBLE, supervision.getVisibility());
		supervision.performClick();
		// The supervision button opens a popup window, read back through the shadow application.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.issue_red).performClick();
		// The wait lets the red-card dialog appear before it is read.
		app.waitFor(700);
		assertEquals("红牌督办", IssueScreens.text(dialog(), R.id.supervision_type));
		// The dialog comes pre-filled with the supervision type and the logged-in user's name as
		// urgenter.
		assertEquals("管理员", IssueScreens.text(dialog(), R.id.edit_urgenter));
		((EditText) dialog().findViewById(R.id.edit_content)).setText("三日内化解");
		dialog().findViewById(R.id.ok).performClick();
		app.waitFor(1000);
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("10");
		assertEquals(200, issue.get("supervisionState").getAsInt());
		assertEquals("三日内化解", lastLog(issue).get("content").getAsString());

		clickInRow(app, "物业服务纠纷", R.id.issue_urgent);
		((EditText) dialog().findViewById(R.id.edit_content)).setText("尽快处理");
		dialog().findViewById(R.id.ok).performClick();
		app.waitFor(1000);
		// issue isn't fetched again, so these checks rely on the server updating the same object
		// it returned earlier.
		assertEquals(1, issue.get("urgency").getAsInt());
		// After urging, the row's urgent button reads 已加急.
		assertEquals("已加急", ((TextView) row(app, "物业服务纠纷").findViewById(R.id.issue_urgent)).getText().toString());

		clickInRow(app, "物业服务纠纷", R.id.issue_comments);
		((EditText) dialog().findViewById(R.id.edit_content)).setText("街道牵头协调");
		dialog().findViewById(R.id.ok).performClick();
		app.waitFor(1000);
		// The instruction log names the admin's organisation.
		assertEquals("在城东区批示了事件", lastLog(issue).get("dealDescription").getAsString());
	}

	@Test
	public void anInstructionFromSomeoneNotALeaderIsRefused() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		// Log count before the refused instruction, to prove nothing was logged.
		int logs = AppDriver.server().issue("8").getAsJsonArray("logs").size();
		clickInRow(app, "宠物扰民投诉", R.id.issue_comments);
		((EditText) dialog().findViewById(R.id.edit_content)).setText("请加快");
		dialog().findViewById(R.id.ok).performClick();
		app.waitFor(1000);
		assertEquals("无批示权限", ShadowToast.getTextOfLatestToast());
		assertEquals(logs, AppDriver.server().issue("8").getAsJsonArray("logs").size());
	}

	@Test
	public void aCancelOfSupervisionThatTheServerRefusesLeavesTheListAsItWas() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		// Marked as supervised before the list loads. The finally block sets it back to 0, so the
		// change doesn't outlive this test.
		AppDriver.server().issue("8").addProperty("supervisionState", 1);   // a leader's 普通督办
		try {
			IssueScreens.open(app, IssueActivity.class);
			clickInRow(app, "宠物扰民投诉", R.id.issue_supervision);
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.issue_blue).performClick();
			clickInDialog(app, "确定");   // 确定取消督办吗？, answered false: not a leader
			// A refused cancel leaves both the server state and the list row unchanged.
			assertEquals(1, AppDriver.server().issue("8").get("supervisionState").getAsInt());
			assertTrue(titles(app).contains("宠物扰民投诉"));
		} finally {
			AppDriver.server().issue("8").addProperty("supervisionState", 0);
		}
	}

	/**
	 * Opens the title chooser, picks the named list and waits for it to load.
	 */
	private static void showList(AppDriver app, String list) {
		app.step("click moodlog_title");
		choose(app, list);
		app.waitFor(700);
	}

	/**
	 * Label of the row's handle button, which changes with the issue's state.
	 */
	private static String handleText(AppDriver app, String subject) {
		return ((TextView) row(app, subject).findViewById(R.id.issue_handle)).getText().toString();
	}

	/**
	 * Newest log entry of the issue. An empty logs array throws, and a missing one gives null and
	 * then an exception.
	 */
	private static JsonObject lastLog(JsonObject issue) {
		JsonArray logs = issue.getAsJsonArray("logs");
		return logs.get(logs.size() - 1).getAsJsonObject();
	}
}
