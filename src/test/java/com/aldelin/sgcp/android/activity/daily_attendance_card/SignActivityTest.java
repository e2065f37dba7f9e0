/*
 * Robolectric tests for the attendance sign card. Setup puts a fixed position into system
 * properties under amap keys and removes today's punches from the driver's server. It then logs in
 * and opens the sign activity, so each test starts with no punch for today. Teardown clears the
 * properties so they cannot reach other tests. The tests check the month tabs, today's row with
 * its work hours and totals, a past month's record, and clock-in and clock-out with the stored
 * position.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.util.CommonVariable;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * No screen-size qualifier is set here; the checks read single views rather than list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	/** Logs in as wangli (whose position the location service keeps) and opens the sign card. */
	@Before
	public void openSignCard() {
		System.setProperty("amap.latitude", "30.2802");
		System.setProperty("amap.longitude", "120.1633");
		System.setProperty("amap.address", "东湖社区居委会");
		String today = LocalDate.now().toString();
		// LocalDate.toString gives the ISO year-month-day form, which must match the day field of
		// stored punches.
		AppDriver.server().punches().removeIf(punch -> punch.get("day").getAsString().equals(today));

		app.logIn("wangli", "wangli123");
		app.step("wait 500");
		app.activity().startActivity(new Intent(app.activity(), SignActivity.class));
		app.settle();
		app.step("wait 1000");
	}

	@After
	public void clearPosition() {
		System.clearProperty("amap.latitude");
		System.clearProperty("amap.longitude");
		System.clearProperty("amap.address");
	}

	private String text(String id) {
		return ((TextView) app.find(id)).getText().toString();
	}

	@Test
	public void twelveMonthTabsTodaysRowWithTheDayConfigAndAPastMonthsRecordsAndTotals() {
		// The 12 tab labels are rebuilt with the same utility the screen can use, and each is then
		// looked up on the screen.
		List<MonthBean> months = SignUtils.buildMonths(12, true, false);
		assertEquals(12, months.size());
		for (MonthBean month : months) {
			app.find(month.getMonthChinese());
		}

		assertEquals(SignUtils.todayChineseDate(), text("tv_date"));
		assertEquals("09:00", text("tv_work_start_time"));
		assertEquals("17:30", text("tv_work_end_time"));
		app.find("tv_clock_in");
		// Today's punches were removed in setup, so the sign-day count starts at zero.
		assertEquals("0", text("tv_sign_days_count"));

		// Of the 12 tabs, index 10 is the month before the current one, matching the date built on
		// the next lines.
		app.step("click " + months.get(10).getMonthChinese());
		app.step("wait 1000");
		LocalDate day = LocalDate.now().minusMonths(1);
		assertEquals(day.getMonthValue() + "月5日", text("tv_date"));
		// A past day with no clock-out shows the missing-card mark in that title.
		assertEquals("缺卡", text("tv_clock_out_time_title"));
		assertEquals("3", text("tv_sign_days_count"));
		assertEquals("18.3", text("tv_work_hours_count"));
	}

	@Test
	public void clockingInAndOutFillsTodaysRowAndTheTotalsWithThePosition() {
		app.step("click tv_clock_out");
		// Clocking out before any clock-in today is refused with a toast.
		assertEquals("请先打上班卡", ShadowToast.getTextOfLatestToast());

		app.step("click tv_clock_in");
		app.step("wait 1000");
		assertEquals("东湖社区居委会", text("tv_clock_in_location"));
		assertEquals("1", text("tv_sign_days_count"));
		// The newest punch is the last one in the server list. It must belong to the logged-in
		// user and carry the latitude and longitude from setup, joined by a comma.
		JsonObject punch = AppDriver.server().punches().get(AppDriver.server().punches().size() - 1);
		assertEquals(CommonVariable.currentUser.getId(), punch.get("userId").getAsString());
		assertEquals("30.2802,120.1633", punch.get("firstPosition").getAsString());

		app.step("click tv_clock_out_second");
		app.step("wait 1000");
		// Characters 11 to 15 of the stored time are hour and minute, which must match the
		// displayed clock-out time.
		assertEquals(punch.get("lastTime").getAsString().substring(11, 16), text("tv_clock_out_time"));
		assertEquals("东湖社区居委会", text("tv_clock_out_location"));
		assertEquals("30.2802,120.1633", punch.get("lastPosition").getAsString());
	}
}
