/*
 * Tests the closing-audit handling screen, opened from the handle button of a row in the issue
 * list started with the "issueType" extra set to "closing_audit". openAudit logs in, opens that
 * list, checks its heading, clicks the row's button and confirms the audit screen opened. One test
 * keeps the default closing-audit operation: a submit without the management opinion is refused
 * and leaves the stored issue not done, then a complete submit finishes it. The other switches to
 * the withdrawal operation, checks its reason is required, and expects the issue handed back with
 * a new state and deadline.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInRow;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.tap;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.text;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IssueCosingAuditHandleActivityTest {

	@Test
	public void theClosingAuditNeedsBothOpinionsAndFinishesTheIssue() {
		AppDriver app = openAudit("垃圾清运不及时");
		View form = app.activity().getWindow().getDecorView();
		// The operation picker starts on closing audit, so this test never changes it.
		assertEquals("结案审核", text(form, R.id.input_handle_operate));
		type(form, R.id.input_feedback_people, "小区业主代表");
		type(form, R.id.input_evaluate, "清运及时，居民满意");
		tap(app, form, R.id.input_work_attitude);
		choose(app, "满意");
		// The management opinion is still empty here, so the submit must be refused and the issue
		// stay not done.
		app.step("click btn_submit");
		assertEquals("请选择办理结果意见", ShadowToast.getTextOfLatestToast());
		assertFalse(AppDriver.server().issue("7").get("done").getAsBoolean());

		tap(app, form, R.id.input_handle_attitude);
		choose(app, "基本满意");
		app.waitFor(1000);
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof IssueActivity);
		JsonObject issue = AppDriver.server().issue("7");
		assertTrue(issue.get("done").getAsBoolean());
		// A finished audit is expected as done with state code 150, the "基本满意" pick stored as
		// opinion id 1038, and the row gone from the closing-audit list.
		assertEquals(150, issue.get("stateCode").getAsInt());
		assertEquals("1038", issue.getAsJsonObject("closingAudit").get("managementOpinionId").getAsString());
		assertEquals("小区业主代表", issue.getAsJsonObject("closingAudit").get("feedbackPerson").getAsString());
		assertFalse(IssueScreens.titles(app).contains("垃圾清运不及时"));
	}

	@Test
	public void aWithdrawalSendsTheIssueBackToTheOrgThatCompletedIt() {
		AppDriver app = openAudit("井盖缺失隐患");
		View form = app.activity().getWindow().getDecorView();
		tap(app, form, R.id.input_handle_operate);
		// Only these two operations are offered, closing audit first.
		assertEquals(Arrays.asList("结案审核", "单位申请退办"), IssueScreens.options());
		choose(app, "单位申请退办");
		// With withdrawal chosen the reason becomes required, so this submit is refused.
		app.step("click btn_submit");
		assertEquals("请输入退办理由", ShadowToast.getTextOfLatestToast());
		type(form, R.id.input_withdrawal_reason, "警示标志不足，需更换井盖");
		app.waitFor(1000);
		app.step("click btn_submit");
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject issue = AppDriver.server().issue("13");
		// The withdrawal is expected to set the current org to 1111, state code 120 and a deadline
		// of 5 days.
		assertEquals("1111", issue.get("currentOrgId").getAsString());
		assertEquals(120, issue.get("stateCode").getAsInt());
		assertEquals(5, issue.get("deadlineDays").getAsInt());
	}

	/** As wangli: the closing-audit list and the handle button of the row. */
	private static AppDriver openAudit(String subject) {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class, "issueType", "closing_audit");
		// Checks the closing-audit heading is on screen before the rows are read.
		app.find("结案审核件");
		clickInRow(app, subject, R.id.issue_handle);
		app.waitFor(500);
		assertTrue(app.activity() instanceof IssueCosingAuditHandleActivity);
		return app;
	}
}
