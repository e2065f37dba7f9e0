/*
 * Drives the my-events list through the shared screen steps. One test checks the rows a login sees
 * and how the search dialog narrows them. The other adds an event and deletes it through its row,
 * then calls the activity's delete handler directly on an accepted event. Rows are compared as the
 * text strings the screen helper builds, and the server's own event list is read to check that a
 * refused delete leaves its size alone.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.issue.activity.MyEventScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.issue.GriderClueInformations;
import com.aldelin.sgcp.bean.issue.MyIssueBean;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEventListActivityTest {

	@Test
	public void listsTheUsersEventsAndSearchesByAddressStateAndAcceptDate() {
		AppDriver app = MyEventScreens.openList("admin", "admin123");
		// Each row reads as content, status and the labels of its visible actions, so the part
		// after the last separator is empty when a row shows no action.
		assertTrue(rows(app).toString(), rows(app).containsAll(Arrays.asList(
				"东湖路88号门口路灯不亮已三天 | 已受理 | ",
				"早市摊贩占用人行道 | 已回复 | ")));
		assertFalse(rows(app).toString().contains("窨井盖"));

		MyEventScreens.search(app, "南山", null, false);
		assertEquals(Arrays.asList("早市摊贩占用人行道 | 已回复 | "), rows(app));

		MyEventScreens.search(app, null, "已受理", false);
		assertEquals(Arrays.asList("东湖路88号门口路灯不亮已三天 | 已受理 | "), rows(app));

		// Adding today as the earliest accept date to the address that kept one row above leaves
		// no row at all.
		MyEventScreens.search(app, "南山", null, true);
		assertEquals(Arrays.asList(), rows(app));
	}

	@Test
	public void onlyAnUnacceptedEventCanBeDeleted() {
		AppDriver app = MyEventScreens.openList("admin", "admin123");
		app.step("click moodlog_addId");
		app.step("type inputrecorder_edittext 待删除的线索");
		app.step("click moodlog_addId");
		app.waitFor(1000);
		// A freshly added event is unaccepted, and its row shows the edit and delete labels,
		// unlike the accepted and replied rows listed at the start.
		assertTrue(rows(app).contains("待删除的线索 | 未受理 | 编辑删除"));

		MyEventScreens.row(app, "待删除的线索").findViewById(R.id.tv_delete).performClick();
		app.settle();
		clickInDialog(app, "确定");
		app.waitFor(1000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(rows(app).toString().contains("待删除的线索"));

		// The accepted row shows no delete action, so the handler is called directly with its
		// record; the server must refuse, and its event count must stay as it was.
		int before = AppDriver.server().myEvents().size();
		((MyEventListActivity) app.activity()).onDeleteClick(item(app, "东湖路88号门口路灯不亮已三天"));
		clickInDialog(app, "确定");
		app.waitFor(1000);
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before, AppDriver.server().myEvents().size());
	}

	/** The record behind the list row whose content text is content. */
	private static GriderClueInformations item(AppDriver app, String content) {
		// Walks the adapter's items rather than the laid-out child views, so the record is found
		// even when its row is off screen.
		ListView list = ((PullToRefreshListView) app.activity().findViewById(R.id.pull_refresh)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MyIssueBean
					&& content.equals(((MyIssueBean) item).getGriderClueInformations().getContentText())) {
				return ((MyIssueBean) item).getGriderClueInformations();
			}
		}
		throw new AssertionError("no row " + content);
	}
}
