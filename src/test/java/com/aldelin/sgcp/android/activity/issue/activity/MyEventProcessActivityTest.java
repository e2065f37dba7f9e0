/*
 * Opens an event's details from the my-events list and, from there, its processing log. The first
 * test reads the deal log from the recycler and checks that covering and then revealing the
 * process screen keeps a single timeline decoration. The second shows that an event nobody has
 * accepted yet yields a toast and no process screen.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyEventProcessActivityTest {

	@Test
	public void theDetailsProcessButtonShowsTheDealLogWithOneTimeline() {
		AppDriver app = MyEventScreens.openList("admin", "admin123");
		app.step("click 楼道内堆放大量纸箱，存在消防隐患");
		app.waitFor(1000);
		app.step("click moodlog_addId");
		app.waitFor(1000);
		assertTrue(app.activity() instanceof MyEventProcessActivity);
		RecyclerView logs = (RecyclerView) app.activity().findViewById(R.id.rv_my_issue_process);
		assertEquals(View.GONE, app.activity().findViewById(R.id.empty_view).getVisibility());
		assertTrue(logs.getAdapter().getItemCount() >= 2);
		// Child 1 of the recycler holds the deal entry checked here; getChildAt reads laid-out
		// views, so that row must be on screen.
		assertEquals("由王强于2025-11-12 15:00:00处理：办理了该事件",
				((TextView) logs.getChildAt(1).findViewById(R.id.tv_info)).getText().toString());
		assertEquals("内容：已督促物业清理楼道堆物",
				((TextView) logs.getChildAt(1).findViewById(R.id.tv_message)).getText().toString());

		// Covering the process screen with the list and coming back must not add a second timeline
		// decoration to the same recycler view.
		app.activity().startActivity(new android.content.Intent(app.activity(), MyEventListActivity.class));
		app.settle();
		app.step("back");
		assertTrue(app.activity() instanceof MyEventProcessActivity);
		assertEquals(1, logs.getItemDecorationCount());
	}

	@Test
	public void anEventNotYetAcceptedHasNoProcess() {
		AppDriver app = MyEventScreens.openList("admin", "admin123");
		app.step("click moodlog_addId");
		app.step("type inputrecorder_edittext 尚未受理的线索");
		app.step("click moodlog_addId");
		app.waitFor(1000);
		app.step("click 尚未受理的线索");
		app.waitFor(1000);
		app.step("click moodlog_addId");
		assertEquals("暂无事件流程", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof MyEventActivity);
	}
}
