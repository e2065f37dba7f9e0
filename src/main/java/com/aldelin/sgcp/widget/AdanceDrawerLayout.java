package com.aldelin.sgcp.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Root of the main screen: the content frame plus the organisation drawer that slides in from the
 * start edge.
 */
public class AdanceDrawerLayout extends DrawerLayout {

	public AdanceDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
