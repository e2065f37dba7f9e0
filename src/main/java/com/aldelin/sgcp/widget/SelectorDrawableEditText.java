/*
 * Keeps the right compound drawable and the text colour in step with the pressed state. Each
 * setter stores its pair and applies it at once, and drawableStateChanged reapplies both whenever
 * the view's state changes.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text whose right drawable and text colour follow its pressed state.
 */
public class SelectorDrawableEditText extends EditText {
	private Drawable normalDrawable;
	private Drawable pressedDrawable;
	private int normalTextColor;
	private int pressedTextColor;
	private boolean textColorsSet;

	public SelectorDrawableEditText(Context context) {
		super(context);
	}

	public SelectorDrawableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectorDrawables(Drawable normal, Drawable pressed) {
		normalDrawable = normal;
		pressedDrawable = pressed;
		applySelector();
	}

	public void setSelectorTextColors(int normal, int pressed) {
		normalTextColor = normal;
		pressedTextColor = pressed;
		textColorsSet = true;
		applySelector();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		applySelector();
	}

	private void applySelector() {
		// Nothing is swapped until setSelectorDrawables gives a normal drawable; a null pressed
		// drawable then empties the right slot while pressed.
		if (normalDrawable != null) {
			Drawable right = isPressed() ? pressedDrawable : normalDrawable;
			Drawable[] drawables = getCompoundDrawables();
			// Setting only on a real change avoids resetting bounds on every state change; the
			// left, top and bottom drawables are kept.
			if (drawables[2] != right) {
				setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], right, drawables[3]);
			}
		}
		// The colour fields default to 0, so the text colour is left alone until
		// setSelectorTextColors has run.
		if (textColorsSet) {
			setTextColor(isPressed() ? pressedTextColor : normalTextColor);
		}
	}
}
