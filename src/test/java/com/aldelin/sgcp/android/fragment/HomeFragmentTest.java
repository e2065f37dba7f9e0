/*
 * Checks the home screen's page-indicator dots. Shown in the main screen, the home fragment has
 * two dots. After the twelve-module resource is loaded, redrawing the navigator for page 0 leaves
 * one. The dot container is looked up once, so both counts are read from the same view.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private final AppDriver app = new AppDriver(System.out);

	@Test
	public void twelveModulesFillOnePageAndTwentyOneTwo() {
		HomeFragment home = new HomeFragment();
		WorkBenchFragmentTest.showInMainScreen(app, home);
		ViewGroup dots = (ViewGroup) app.find("navigatororder");
		assertEquals(2, dots.getChildCount());

		assertEquals(12, home.loadMoudles(R.raw.moudles_new, "Module").size());
		home.updateNavigator(0);
		assertEquals(1, dots.getChildCount());
	}
}
