/*
 * Logs in with a second account, opens the pending-issues pages and checks that the first page and
 * the page reached by swiping each list titles the other does not. It ends by opening the search
 * dialog and locating its button and label.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.titles;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingIssuesActivityTest {

	@Test
	public void thePagesListTheToDoAndTheReturnedIssuesAndSearchTheShownOne() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, PendingIssuesActivity.class);
		app.find("退单审核件");
		assertTrue(titles(app).contains("宠物扰民投诉"));
		assertFalse(titles(app).contains("违规养禽投诉"));

		// The swipe moves to the other page, and its titles replace those of the first page.
		app.step("swipe");
		assertTrue(titles(app).contains("违规养禽投诉"));
		assertFalse(titles(app).contains("宠物扰民投诉"));

		app.step("click moodlog_searchId");
		app.find("查询");
		app.find("事件编号：");
	}
}
