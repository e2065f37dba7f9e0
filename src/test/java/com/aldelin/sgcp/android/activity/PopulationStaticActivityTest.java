/*
 * Robolectric test that logs in as admin, opens the population statistics screen with its module
 * name as an extra, and compares the line chart's monthly values and the pie chart's categories,
 * in StatisticsScreens' label=value text form, with the seeded figures.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.aldelin.sgcp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopulationStaticActivityTest {

	@Test
	public void theModuleOpensTheScreenWithItsTrendAndBreakdown() {
		AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");

		app.activity().startActivity(new Intent(app.activity(), PopulationStaticActivity.class)
				.putExtra("name", "人口统计"));
		app.settle();
		assertTrue(app.activity() instanceof PopulationStaticActivity);
		assertEquals("0月=10 1月=15 2月=30 3月=45 4月=67", StatisticsScreens.line(app));
		assertEquals("常住=20 流动=10 境外=30 特殊=50 三无=60", StatisticsScreens.pie(app));
	}
}
