package com.aldelin.sgcp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text button of the list rows; its drawables and text colour come from selectors in the layout.
 */
public class SelectorDrawableTextView extends TextView {

	public SelectorDrawableTextView(Context context) {
		super(context);
	}

	public SelectorDrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
