/*
 * Tests verifying a handled event from the my-event list: the row's comment button opens the
 * evaluate form, which starts on "通过". Refusals are checked in order: without the work-attitude
 * opinion, then, after switching to "不通过", which hides the attitude section, without a reason. The
 * test switches back, fills both opinions and the comment, and expects the row to show as closed
 * with no action text, and stored event 9005 to be no longer pending with a final deal log holding
 * the opinions as ids.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.rows;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEventEvaluateActivityTest {

	@Test
	public void aPendingEventIsVerifiedOnceItsOpinionsAndCommentAreGiven() {
		AppDriver app = MyEventScreens.openList("admin", "admin123");
		assertTrue(rows(app).toString(), rows(app).contains("北门健身区单杠松动 | 已办理 | 核验"));
		MyEventScreens.row(app, "北门健身区单杠松动").findViewById(R.id.tv_comment).performClick();
		app.settle();
		Activity form = app.activity();
		assertTrue(form instanceof MyEventEvaluateActivity);
		assertEquals("通过", MyEventScreens.text(app, R.id.input_is_pass));

		app.step("click moodlog_addId");
		assertEquals("请选择工作态度意见", ShadowToast.getTextOfLatestToast());
		// The result is switched only to reach the other message and set back before the real
		// submit.
		tap(form.findViewById(R.id.input_is_pass));
		choose(app, "不通过");
		assertEquals(View.GONE, form.findViewById(R.id.ll_attitude).getVisibility());
		app.step("click moodlog_addId");
		assertEquals("请输入不通过原因", ShadowToast.getTextOfLatestToast());
		tap(form.findViewById(R.id.input_is_pass));
		choose(app, "通过");

		tap(form.findViewById(R.id.work_attitude));
		app.waitFor(500);
		choose(app, "满意");
		tap(form.findViewById(R.id.handle_attitude));
		app.waitFor(500);
		choose(app, "基本满意");
		assertEquals("满意", MyEventScreens.text(app, R.id.work_attitude));
		app.step("type edit_content 单杠已修好");
		app.step("click moodlog_addId");
		app.waitFor(1000);
		assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof MyEventListActivity);
		// A closed row ends with an empty action text, so the expected string ends in " | ".
		assertTrue(rows(app).toString(), rows(app).contains("北门健身区单杠松动 | 已结案 | "));

		JsonObject event = MyEventActivityTest.byId("9005");
		assertFalse(event.get("booPending").getAsBoolean());
		JsonArray logs = event.getAsJsonArray("dealLogs");
		JsonObject log = logs.get(logs.size() - 1).getAsJsonObject();
		assertEquals("核验通过", log.get("dealDescription").getAsString());
		assertEquals("单杠已修好", log.get("content").getAsString());
		// "满意" and "基本满意" are stored as 1037 and 1038, the same 1038 the closing audit stores for
		// "基本满意".
		assertEquals("1037", log.get("serviceAttitudeOpinionId").getAsString());
		assertEquals("1038", log.get("managementOpinionId").getAsString());
	}
}
