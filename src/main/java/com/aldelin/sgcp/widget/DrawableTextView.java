/*
 * Sizes every compound drawable to a square the size of the text, so icons scale with the font.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableTextView extends TextView {
	public DrawableTextView(Context context) {
		super(context);
		resizeDrawables();
	}

	public DrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resizeDrawables();
	}

	public void resizeDrawables() {
		// For example, a text size of 42.5px truncates to 42, giving 42x42 bounds.
		int textSize = (int) getTextSize();
		Drawable[] drawables = getCompoundDrawables();

		for (int i = 0; i < 4; i++) {
			if (drawables[i] != null) {
				drawables[i].setBounds(0, 0, textSize, textSize);
			}
		}
		// Reapplied so the new bounds take effect. Drawables set later need another call.
		setCompoundDrawables(drawables[0], drawables[1],
				drawables[2], drawables[3]);
	}
}
