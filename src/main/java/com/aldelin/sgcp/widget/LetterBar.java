package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar. The height is split into one equal slot per letter; touching or dragging over
 * a slot reports its letter, and lifting the finger hides the hint.
 */
public class LetterBar extends View {

	private String[] letters = new String[0];
	private LetterTouchListener letterTouchListener;
	private int touchedIndex = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface LetterTouchListener {
		void showLetterHint(String letter, int letterIndex);

		void hideLetterHint();
	}

	public LetterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF757575);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setShowString(String[] letters) {
		this.letters = letters;
		invalidate();
	}

	public void setOnLetterTouchListener(LetterTouchListener listener) {
		letterTouchListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) {
			return;
		}
		float slotHeight = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters.length;
		// The text never grows past 14sp, and shrinks to fit when the bar is short.
		paint.setTextSize(Math.min(slotHeight * 0.8f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics())));
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// Baseline that centres the glyphs vertically in a slot.
		float baselineOffset = slotHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
		for (int i = 0; i < letters.length; i++) {
			canvas.drawText(letters[i], x, getPaddingTop() + slotHeight * i + baselineOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = letterIndexAt(event.getY());
			// A drag reports a letter only when it enters a new slot.
			if (index != touchedIndex && index > -1) {
				touchedIndex = index;
				if (letterTouchListener != null) {
					letterTouchListener.showLetterHint(letters[index], index);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchedIndex = -1;
			if (letterTouchListener != null) {
				letterTouchListener.hideLetterHint();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Positions above the first or below the last slot map to the first or last letter; -1 only
	 * when there are no letters.
	 */
	private int letterIndexAt(float y) {
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (letters.length == 0 || contentHeight <= 0) {
			return -1;
		}
		int index = (int) ((y - getPaddingTop()) * letters.length / contentHeight);
		return Math.max(0, Math.min(letters.length - 1, index));
	}
}
