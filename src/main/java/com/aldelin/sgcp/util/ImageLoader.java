package com.aldelin.sgcp.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Gives a module icon its pressed look: the icon darkens while it is touched and clears when the
 * touch ends. The touch is not consumed, so the icon's click listener still runs.
 */
public class ImageLoader {

	private static final int PRESSED_COLOR = Color.argb(80, 0, 0, 0);

	public static void apply(final ImageView imageView) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageView.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					imageView.clearColorFilter();
					break;
				}
				return false;
			}
		});
	}
}
