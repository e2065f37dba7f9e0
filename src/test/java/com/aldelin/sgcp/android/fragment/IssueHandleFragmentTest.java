/*
 * Drives the issue handling form as the non-admin account; the form is reached from a row's handle
 * button. Each test picks a handling type, fills the fields through the shared screen helpers and
 * submits. It then reads the fake server's issue, its issueDeal object and its newest log. Other
 * cases cover a completion that needs a picture, an issue blocked while awaiting its closing
 * audit, and a returned issue that offers only the operations left for it.
 */
package com.aldelin.sgcp.android.fragment;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInRow;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.tap;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;
import com.aldelin.sgcp.android.activity.issue.activity.IssueHandleActivity;
import com.aldelin.sgcp.android.activity.issue.activity.PendingIssuesActivity;
import com.aldelin.sgcp.util.StoragePaths;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IssueHandleFragmentTest {

	/**
	 * Set by openHandle or directly in a test; each test creates its own logged-in driver.
	 */
	private AppDriver app;

	@Test
	public void assigningPassesTheIssueToAChosenUnitWithItsContactsAndCoUnits() {
		View form = openHandle("小区停车纠纷");
		chooseType(form, "交办");
		tap(app, form, R.id.input_host_unit);
		choose(app, "东湖第一网格");
		tap(app, form, R.id.input_host_contacts);
		choose(app, "黄磊");
		clickInDialog(app, "确定");
		// With joint enforcement ticked, the chosen co-unit is sent as a one-element coOrgIds
		// array.
		form.findViewById(R.id.is_joint_enforcement).performClick();
		tap(app, form, R.id.input_jointly_unit);
		choose(app, "东湖第二网格");
		clickInDialog(app, "确定");
		assertEquals("东湖第二网格", IssueScreens.text(form, R.id.input_jointly_unit));
		tap(app, form, R.id.end_time);
		// Confirming the date picker unchanged keeps its default end date.
		clickInDialog(app, "确定");
		type(form, R.id.input_end_days, "7");
		app.step("type inputrecorder_edittext 请网格员核实车位权属");
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof IssueActivity);
		JsonObject issue = AppDriver.server().issue("4");
		assertEquals("1111", issue.get("currentOrgId").getAsString());
		assertEquals(110, issue.get("stateCode").getAsInt());
		assertEquals("[\"1112\"]", issue.get("coOrgIds").toString());
		assertEquals(7, issue.get("deadlineDays").getAsInt());
		// The log names both the acting unit and the unit the issue was assigned to.
		assertEquals("在东湖社区交办给东湖第一网格", lastLog(issue).get("dealDescription").getAsString());
	}

	@Test
	public void handlingSendsTheResultWithEachOtherTextUnderItsOwnKeyAndGoesBack() throws Exception {
		View form = openHandle("楼上漏水纠纷");
		chooseType(form, "办理");
		type(form, R.id.input_leadership_opinion, "同意调解方案");
		type(form, R.id.input_undertake_depart, "综治办");
		app.step("type inputrecorder_edittext 已组织双方调解，楼上业主承担维修");
		tap(app, form, R.id.input_feedback_mode);
		// Both 其他 choices come with a free-text field, and each text is stored under its own key
		// in issueDeal.
		choose(app, "其他");
		type(form, R.id.input_feedback_other, "微信回访");
		tap(app, form, R.id.input_opinions_work_attitude);
		choose(app, "其他");
		type(form, R.id.input_attitude_other, "态度很好");
		type(form, R.id.input_issuing_leadership, "赵强");
		tap(app, form, R.id.input_start_time);
		clickInDialog(app, "确定");
		tap(app, form, R.id.end_time);
		clickInDialog(app, "确定");
		IssueScreens.takePhoto(app);
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("5");
		JsonObject deal = issue.getAsJsonObject("issueDeal");
		assertEquals("1", deal.get("isHost").getAsString());
		assertEquals("微信回访", deal.get("feedbackTypeOther").getAsString());
		assertEquals("态度很好", deal.get("helpPersonAdviceOther").getAsString());
		assertEquals("1092", deal.get("feedbackTypeId").getAsString());
		assertEquals("110", issue.get("currentOrgId").getAsString());
		assertEquals(120, issue.get("stateCode").getAsInt());
		// The photo taken above is the one file on the newest log.
		assertEquals(1, lastLog(issue).getAsJsonArray("files").size());
	}

	@Test
	public void completingNeedsAPictureAndLeavesTheAttachmentUnderItsOwnName() throws Exception {
		View form = openHandle("商铺噪音投诉");
		chooseType(form, "办结");
		tap(app, form, R.id.end_time);
		clickInDialog(app, "确定");
		app.step("type inputrecorder_edittext 已约谈商铺并调低音量");
		app.step("click btn_submit");
		// Without a picture, the completion is refused with a toast.
		assertEquals("请添加至少一张图片", ShadowToast.getTextOfLatestToast());

		// A name with a space checks that the attachment keeps its name as written.
		File photo = new File(StoragePaths.IMAGE_CACHE_DIR, "现场 照片.jpg");
		photo.getParentFile().mkdirs();
		// A 4×4 RGB image is enough to be a valid JPEG for the album pick.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		IssueScreens.pickFromAlbum(app, photo);
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("6");
		assertEquals(140, issue.get("stateCode").getAsInt());
		assertEquals("111", issue.get("currentOrgId").getAsString());
		assertEquals("现场 照片.jpg", lastLog(issue).getAsJsonArray("files").get(0).getAsJsonObject().get("fileName").getAsString());
		// The picked file is left in place, and no copy under a percent-escaped name is written
		// beside it.
		assertTrue(photo.exists());
		assertFalse(new File(StoragePaths.IMAGE_CACHE_DIR, "%E7%8E%B0%E5%9C%BA+%E7%85%A7%E7%89%87.jpg").exists());
	}

	@Test
	public void anIssueWaitingForItsClosingAuditIsNotHandled() {
		// Opening the form alone already raises the refusal toast.
		openHandle("宠物扰民投诉");
		assertEquals("该事件当前不能办理", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion sees a toast from the tap, not the one raised on opening.
		ShadowToast.reset();
		tap(app, app.activity().getWindow().getDecorView(), R.id.handle_type);
		assertEquals("该事件当前不能办理", ShadowToast.getTextOfLatestToast());
		assertEquals("", IssueScreens.text(app.activity().getWindow().getDecorView(), R.id.handle_type));
	}

	@Test
	public void aReturnedIssueIsPassedOnWithTheOperationsLeftForIt() {
		app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, PendingIssuesActivity.class);
		app.step("swipe");
		clickInRow(app, "楼道灯损坏", R.id.issue_handle);
		app.waitFor(500);
		assertTrue(app.activity() instanceof IssueHandleActivity);
		View form = app.activity().getWindow().getDecorView();
		tap(app, form, R.id.handle_type);
		// Exactly these four operations, in this order, are offered for the returned issue.
		assertEquals(Arrays.asList("上报", "上报乡镇", "办结", "交办"), IssueScreens.options());
		choose(app, "上报");
		tap(app, form, R.id.end_time);
		clickInDialog(app, "确定");
		app.step("type inputrecorder_edittext 需街道协调物业");
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("14");
		assertEquals("110", issue.get("currentOrgId").getAsString());
		assertEquals(110, issue.get("stateCode").getAsInt());
	}

	/** As wangli: the to-do list's handle button of the row. */
	private View openHandle(String subject) {
		// Logs in afresh, so each test starts from the to-do list with a new driver.
		app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		clickInRow(app, subject, R.id.issue_handle);
		// Waits for the handle activity to start before it is checked.
		app.waitFor(500);
		assertTrue(app.activity() instanceof IssueHandleActivity);
		// The activity's decor view serves as the form root for tap and type.
		return app.activity().getWindow().getDecorView();
	}

	/**
	 * Opens the handle-type chooser and picks the given operation.
	 */
	private void chooseType(View form, String type) {
		tap(app, form, R.id.handle_type);
		choose(app, type);
	}

	/**
	 * Newest log entry; throws when the issue has no logs.
	 */
	private static JsonObject lastLog(JsonObject issue) {
		JsonArray logs = issue.getAsJsonArray("logs");
		return logs.get(logs.size() - 1).getAsJsonObject();
	}
}
