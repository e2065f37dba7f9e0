/*
 * Holds the geometry of one vertical bar and paints it as a rectangle; callers set left, width,
 * baseline and height before draw.
 */
package com.aldelin.sgcp.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 图形柱状图类
 */
public class BarColumn {

	private int left;
	private int baseline;
	private int width;

	private double height;
	private int bottomInset;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setBaseline(int baseline) {
		this.baseline = baseline;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void draw(Canvas canvas, Paint paint) {
		// The top sits height pixels above the baseline, since y grows downward, and the bottom is
		// raised by bottomInset, which starts at zero.
		canvas.drawRect(left, (float) (baseline - height), left + width, baseline - bottomInset,
				paint);
	}

}
