/*
 * Tests the evaluation form reached from the evaluate button of an issue row in the issue list.
 * openEvaluation logs in, opens the list, clicks the row's button and checks the evaluation screen
 * came up; evaluate fills the feedback person, the two opinion pickers and the content, then
 * submits. The two tests differ only in the subject and the content text. Afterwards each reads
 * the stored issue by server id: one expects a confirmation written and the list shown again, the
 * other expects the form still open and no confirmation.
 */
package com.aldelin.sgcp.android.activity.issue;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInRow;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.tap;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {

	@Test
	public void theReporterEvaluatesACompletedIssueFromTheList() {
		AppDriver app = openEvaluation("宠物扰民投诉");
		evaluate(app, "犬主已整改");
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof IssueActivity);
		// Issue "8" is the evaluated subject's server id; each opinion is stored as an object
		// whose displayName is the label picked.
		JsonObject confirmation = AppDriver.server().issue("8").getAsJsonObject("confirmation");
		assertEquals("王大妈", confirmation.get("feedbackPerson").getAsString());
		assertEquals("满意", confirmation.getAsJsonObject("serviceAttitudeOpinion").get("displayName").getAsString());
		assertEquals("基本满意", confirmation.getAsJsonObject("managementOpinion").get("displayName").getAsString());
		assertEquals("犬主已整改", confirmation.get("petitonEvaluate").getAsString());
	}

	@Test
	public void anIssueStillBeingHandledIsNotEvaluated() {
		// The form is filled just as in the passing test, yet the submit must leave the form open
		// and write nothing for issue "3".
		AppDriver app = openEvaluation("占道经营投诉");
		evaluate(app, "还未处理完");
		assertTrue(app.activity() instanceof EvaluateActivity);
		assertFalse(AppDriver.server().issue("3").has("confirmation"));
	}

	/** As wangli: the evaluate button of the to-do row. */
	private static AppDriver openEvaluation(String subject) {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		clickInRow(app, subject, R.id.issue_evaluate);
		assertTrue(app.activity() instanceof EvaluateActivity);
		return app;
	}

	private static void evaluate(AppDriver app, String content) {
		// Fields are found from the window's decor view, so this must run while the evaluation
		// screen is the current activity.
		View form = app.activity().getWindow().getDecorView();
		type(form, R.id.feedback_people, "王大妈");
		tap(app, form, R.id.work_attitude);
		choose(app, "满意");
		tap(app, form, R.id.handle_attitude);
		choose(app, "基本满意");
		((EditText) form.findViewById(R.id.edit_content)).setText(content);
		// The content is written straight into an EditText because that field is not an InputView,
		// then the form is submitted.
		app.step("click moodlog_addId");
		// Gives the asynchronous submit time to answer before callers read the toast or the
		// server.
		app.waitFor(500);
	}
}
