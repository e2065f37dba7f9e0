/*
 * Logs in as admin and opens the dispute statistics module from its icon on the main screen. That
 * opens the trend screen, and its 统计 button leads on to the dispute type statistics, where the
 * 邻里纠纷 category appears.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisputeTypeStaticActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	@Test
	public void theDisputeStatisticsModuleOpensTheTrendAndItsButtonTheTypes() {
		app.logIn("admin", "admin123");
		((View) app.find("矛盾纠纷统计").getParent()).findViewById(R.id.moudle_icon1).performClick();
		// The longer 1.5-second waits give each screen's server request time to answer.
		app.step("wait 1500");
		assertTrue(app.activity() instanceof DisputeStaticActivity);
		app.find("纠纷趋势图");
		app.step("click 统计");
		app.step("wait 1500");
		assertTrue(app.activity() instanceof DisputeTypeStaticActivity);
		app.find("邻里纠纷");
	}
}
