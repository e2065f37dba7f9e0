/*
 * Callback for a chosen pie chart slice, passing its id, color, value, rate and rotation time.
 */
package com.aldelin.sgcp.widget;

/**
 * 图形加了监听事件
 */
public interface PieItemSelectedListener {

	public void onItemSelected(PieChartView pieChartView, int id, String color, float itemValue,
			float rate, boolean isOther, float rotateTime);

}
