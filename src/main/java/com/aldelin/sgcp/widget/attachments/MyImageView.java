/*
 * Passes the result of each measure pass of an ImageView to an optional listener, so callers learn
 * the view's size once layout has computed it.
 */
package com.aldelin.sgcp.widget.attachments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private OnMeasureListener measureListener;

	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		measureListener = onMeasureListener;
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The listener runs after super.onMeasure, so getMeasuredWidth and getMeasuredHeight hold
		// this pass's values; it may fire several times per layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (measureListener != null) {
			measureListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public static interface OnMeasureListener {
		public void onMeasured(int width, int height);
	}

}
