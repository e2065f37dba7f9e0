/*
 * Callback that receives a date view together with the year and month it now shows.
 */
package com.aldelin.sgcp.widget;

import android.view.View;

public interface DateChangedListener {
	void onDateChanged(View dateView, int year, int month);
}
