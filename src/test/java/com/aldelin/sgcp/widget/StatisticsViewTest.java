/*
 * Checks StatisticsView: the first item's share and record count shown in its info text, and month
 * paging that stays between this month and the same month a year ago, with a toast at each limit.
 * Each move fires the date listener with the year and a 1-based month.
 */
package com.aldelin.sgcp.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private String text(StatisticsView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theFirstItemIsShownWithItsShareAndCount() {
		// The count is derived from the share of the total: 12.5% of 200 is 25 records.
		StatisticsView view = new StatisticsView(activity, new float[] {12.5f, 50f, 20f}, 200);
		TextView info = (TextView) view.findViewById(R.id.text_item_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("所占比例 12.5%\n记录数 25条", info.getText().toString());
	}

	@Test
	public void monthsMoveWithinTheLastYearAndNotPastThisMonth() {
		StatisticsView view = new StatisticsView(activity, new float[] {50f}, 10);
		List<String> changes = new ArrayList<>();
		// Records every month change, so the count shows how many moves really happened.
		view.setDateChangedListener((dateView, year, month) -> changes.add(year + "-" + month));
		Calendar today = Calendar.getInstance();
		String thisMonth = today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月";
		assertEquals(thisMonth, text(view, R.id.curr));

		// Going forward from the current month is refused with a toast and the shown month stays.
		view.findViewById(R.id.next).performClick();
		assertEquals("这个月还没到哦!", ShadowToast.getTextOfLatestToast());
		assertEquals(thisMonth, text(view, R.id.curr));

		// Twelve steps back reach the same month a year ago, and each fires the listener once.
		for (int i = 0; i < 12; i++) {
			view.findViewById(R.id.last).performClick();
		}
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		String monthYearAgo = yearAgo.get(Calendar.YEAR) + "年" + (yearAgo.get(Calendar.MONTH) + 1) + "月";
		assertEquals(monthYearAgo, text(view, R.id.curr));
		assertEquals(12, changes.size());
		assertEquals(yearAgo.get(Calendar.YEAR) + "-" + (yearAgo.get(Calendar.MONTH) + 1), changes.get(11));

		// A thirteenth step back is refused with a toast, leaving the month unchanged.
		view.findViewById(R.id.last).performClick();
		assertEquals("只能查询一年内的数据哦!", ShadowToast.getTextOfLatestToast());
		assertEquals(monthYearAgo, text(view, R.id.curr));

		// Going forward from the oldest month moves one month ahead, across a year boundary when
		// needed.
		view.findViewById(R.id.next).performClick();
		Calendar next = (Calendar) yearAgo.clone();
		next.add(Calendar.MONTH, 1);
		assertEquals(next.get(Calendar.YEAR) + "年" + (next.get(Calendar.MONTH) + 1) + "月", text(view, R.id.curr));
	}
}
