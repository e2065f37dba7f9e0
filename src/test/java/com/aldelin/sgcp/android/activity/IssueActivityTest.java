/*
 * Opens the issue screen as admin through IssueScreens. It expects the content frame to hold the
 * dispute statistics fragment, with the trend chart title and the statistics label on screen.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;
import com.aldelin.sgcp.android.fragment.DisputeStaticFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {

	@Test
	public void aLeaderOfAnAdministrativeAreaSeesTheDisputeStatistics() {
		// logIn returns the driver itself, so it chains straight after the constructor.
		AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");
		IssueScreens.open(app, IssueActivity.class);
		assertTrue(((FragmentActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(R.id.content_frame) instanceof DisputeStaticFragment);
		app.find("纠纷趋势图");
		app.find("矛盾纠纷统计");
	}
}
