/*
 * Checks that the interaction screen's inbox badge and the action-bar title show the unread count
 * once message polling has run. After the poller starts and the test waits a second, the badge is
 * visible showing 1 and the title reads 平台消息(1).
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.service.messagePolling.MessagePollingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InteractionFragmentTest {

	private final AppDriver app = new AppDriver(System.out);

	@Test
	public void theInboxRowAndTheTitleShowTheUnreadCountAfterTheCountBroadcast() {
		WorkBenchFragmentTest.showInMainScreen(app, new InteractionFragment());
		app.find("收件箱");
		app.find("通讯录");
		TextView badge = (TextView) app.find("interaction_item_news");
		MessagePollingHelper.start(app.activity());
		// The wait gives the poller time to deliver its count broadcast before the badge is read.
		app.step("wait 1000");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		assertEquals("平台消息(1)",
				((AppCompatActivity) app.activity()).getSupportActionBar().getTitle().toString());
	}
}
