/*
 * Robolectric test that opens the messaging hub as admin, checks its inbox, outbox and contacts
 * entries, then starts message polling and expects the unread badge to show a count of 1.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.service.messagePolling.MessagePollingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewInteractionActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	@Test
	public void theHubShowsItsModulesOnceTheUserIsLoadedAndTheUnreadBadgeAfterTheCountBroadcast() {
		WorkRecordScreens.open(app, "admin", "admin123", NewInteractionActivity.class, null);
		app.waitFor(1000);
		assertTrue(app.activity() instanceof NewInteractionActivity);
		app.find("收件箱");
		app.find("发件箱");
		app.find("通讯录");

		// Polling runs from the current activity; the one-second wait lets the count arrive before
		// the badge is read.
		MessagePollingHelper.start(app.activity());
		app.step("wait 1000");
		TextView badge = (TextView) app.find("interaction_item_news");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}
}
