/*
 * Tests the house statistics charts, reached by drilling from the household statistics into 东湖街道
 * and choosing the menu's edit item. The line chart shows twelve monthly values and the pie chart
 * shows the children's counts; each chart has its own month picker. A first load that fails leaves
 * the line chart without data until a month is picked, which loads it again.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.util.http.ServerConfig;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseStaticActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void drillIntoTheFirstStreet() {
		// The same steps as in the household statistics test bring the list to 东湖街道's children
		// before each test.
		app.logIn("admin", "admin123");
		app.activity().startActivity(new Intent(app.activity(), BasicDataMoudleStatisticsActivity.class)
				.putExtra("moudle", BasicDataMoudleStatisticsActivityTest.householdModule()));
		app.settle();
		app.step("wait 1000");
		app.step("click 东湖街道");
		app.step("wait 1000");
	}

	@Test
	public void theChartsShowTheServersCountsForTheChosenOrganisationAndMonth() {
		app.step("menu issue_menu_edit");
		app.step("wait 1000");
		assertTrue(app.activity() instanceof HouseStaticActivity);
		String firstLine = StatisticsScreens.line(app);
		// There are twelve space-separated "month=value" points, and the last one equals 东湖街道's
		// total of 7 from the list.
		assertEquals(12, firstLine.split(" ").length);
		assertTrue(firstLine, firstLine.endsWith("=7"));
		assertEquals("东湖社区=5 湖滨社区=2", StatisticsScreens.pie(app));

		// Picking 2026-08 makes the window the twelve months that end at the chosen month, 2025-09
		// through 2026-08.
		StatisticsScreens.pickMonth(app, "tv_trend_select_time", 2026, 8);
		assertEquals("2025-09=0 2025-10=0 2025-11=0 2025-12=0 2026-01=1 2026-02=2 2026-03=3 2026-04=3 2026-05=4 "
				+ "2026-06=5 2026-07=6 2026-08=6", StatisticsScreens.line(app));
		// The pie picker is separate from the line picker; for 2026-08, 湖滨社区 falls from 2 to 1.
		StatisticsScreens.pickMonth(app, "tv_pie_select_time", 2026, 8);
		assertEquals("东湖社区=5 湖滨社区=1", StatisticsScreens.pie(app));
	}

	@Test
	public void aFailedFirstLoadLeavesTheChartEmptyAndAPickedMonthFillsIt() {
		String port = ServerConfig.port;
		// Only the first load uses port 1; the port is back before a month is picked.
		ServerConfig.port = "1";
		try {
			app.step("menu issue_menu_edit");
			app.step("wait 1000");
		} finally {
			ServerConfig.port = port;
		}
		assertTrue(app.activity() instanceof HouseStaticActivity);
		// No data at all, not an empty set, after the failed load.
		assertNull(((LineChart) app.find("lineChartView")).getData());

		// Picking 2026-02 reloads with the real port; the window ends at 2026-01=1 2026-02=2.
		StatisticsScreens.pickMonth(app, "tv_trend_select_time", 2026, 2);
		String line = StatisticsScreens.line(app);
		assertTrue(line, line.endsWith("2026-01=1 2026-02=2"));
	}
}
