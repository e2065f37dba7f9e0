/*
 * Tapping an issue row opens its detail screen; the test checks the detail's fields, then the
 * process button's deal-log list with its entries and message, and that back leads to the detail
 * again.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static org.junit.Assert.assertTrue;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailActivityTest {

	@Test
	public void aRowOpensItsDetailAndTheProcessButtonItsDealLogs() {
		AppDriver app = new AppDriver(System.out).logIn("wangli", "wangli123");
		IssueScreens.open(app, IssueActivity.class);
		IssueScreens.openRow(app, "宠物扰民投诉");
		assertTrue(app.activity() instanceof IssueDetailActivity);
		app.find("查看事件");
		app.find("东湖第一网格2号楼");
		app.find("邻里纠纷-宠物");
		app.find("一般事件");
		app.find("邻居饲养犬只夜间吠叫");

		app.step("click moodlog_processId");
		app.find("处理流程");
		app.find("王丽于2026-11-30 09:00:00在东湖社区上报了事件");
		app.find("王丽于2026-12-02 15:00:00在东湖社区办结了事件");
		app.find("留言：已约谈犬主");

		// Back from the deal logs must land on the detail screen, not on the list.
		app.step("back");
		app.find("查看事件");
	}
}
