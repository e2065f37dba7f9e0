package com.aldelin.sgcp.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Tells a repeated tap on the same view within a second from a fresh one.
 */
public class ClickGuard {

	private static final long INTERVAL = 1000;
	private static long lastClickTime;
	private static int lastViewId = View.NO_ID;

	public static boolean isFastClick(View view) {
		long now = SystemClock.elapsedRealtime();
		boolean fast = view.getId() == lastViewId && now - lastClickTime < INTERVAL;
		lastClickTime = now;
		lastViewId = view.getId();
		return fast;
	}
}
