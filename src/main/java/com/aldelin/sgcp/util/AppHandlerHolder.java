package com.aldelin.sgcp.util;

import android.os.Handler;
import android.widget.LinearLayout;

/**
 * Objects shared by every screen: the main-thread handler and the drawer's breadcrumb container.
 */
public class AppHandlerHolder {

	public static Handler handler;

	public static LinearLayout leftContainer;
}
