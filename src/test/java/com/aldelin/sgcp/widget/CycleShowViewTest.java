/*
 * Checks that CycleShowView given no pictures adds no child views even after auto-scroll has been
 * started and time has passed.
 */
package com.aldelin.sgcp.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CycleShowViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Advances both real time and the main looper in 100 ms steps, so 1500 ms means fifteen steps
	 * and any scroll task timed inside that span gets to run.
	 */
	private void letTimePass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void withoutPicturesTheCarouselStaysEmptyAndStill() throws InterruptedException {
		CycleShowView view = new CycleShowView(activity);
		view.setData(new String[0]);
		view.startAutoScroll();
		letTimePass(1500);
		assertEquals(0, view.getChildCount());
		view.stopAutoScroll();
	}
}
