package com.aldelin.sgcp.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pie of item sizes given as percentages. When they add up to less than 100 the rest is drawn as
 * one more grey item, the "other" part. Selecting an item turns the pie so that the item faces
 * down and reports it to the listener.
 */
public class PieChartView extends View {

	private static final String OTHER_COLOR = "#CCCCCC";

	private float[] itemsSizes = new float[0];
	private String[] itemsColors = new String[0];
	private boolean animEnabled;
	private float rotateSpeed = 1.0f;
	private int total;
	private int raduis;
	private float rotation;
	private ValueAnimator rotateAnimator;
	private int selectedId = -1;
	private PieItemSelectedListener itemSelectedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public PieChartView(Context context) {
		super(context);
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimEnabled(boolean animEnabled) {
		this.animEnabled = animEnabled;
	}

	public void setItemsSizes(float[] itemsSizes) {
		this.itemsSizes = itemsSizes;
		invalidate();
	}

	public void setItemsColors(String[] itemsColors) {
		this.itemsColors = itemsColors;
		invalidate();
	}

	/**
	 * Degrees turned per 10 ms while the pie rotates to a selected item.
	 */
	public void setRotateSpeed(float rotateSpeed) {
		this.rotateSpeed = rotateSpeed;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setRaduis(int raduis) {
		this.raduis = raduis;
		requestLayout();
	}

	public void setOnItemSelectedListener(PieItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	public String getShowItemColor() {
		return colorOf(selectedId);
	}

	/**
	 * Selects item id; the id one past the last item is the other part. With rotate the pie turns
	 * (animated when enabled) so the item faces down; with notify the listener hears of it.
	 */
	public void selectItem(int id, boolean rotate, boolean notify) {
		selectedId = id;
		float startRate = 0;
		for (int i = 0; i < id && i < itemsSizes.length; i++) {
			startRate += itemsSizes[i];
		}
		float size = sizeOf(id);
		float rotateTime = 0;
		if (rotate) {
			float middle = (startRate + size / 2) * 3.6f;
			float delta = ((90 - middle - rotation) % 360 + 540) % 360 - 180;
			rotateTime = Math.abs(delta) / rotateSpeed * 10;
			if (rotateAnimator != null) {
				rotateAnimator.cancel();
				rotateAnimator = null;
			}
			if (animEnabled) {
				ValueAnimator animator = ValueAnimator.ofFloat(rotation, rotation + delta);
				animator.setDuration((long) rotateTime);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						rotation = (Float) animation.getAnimatedValue();
						invalidate();
					}
				});
				animator.start();
				rotateAnimator = animator;
			} else {
				rotation += delta;
				rotateTime = 0;
			}
		}
		invalidate();
		if (notify && itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(this, id, colorOf(id), size, startRate,
					id >= itemsSizes.length, rotateTime);
		}
	}

	private float sizeOf(int id) {
		if (id < itemsSizes.length) {
			return itemsSizes[id];
		}
		float sum = 0;
		for (float itemSize : itemsSizes) {
			sum += itemSize;
		}
		return Math.max(100 - sum, 0);
	}

	private String colorOf(int id) {
		if (id >= 0 && id < itemsSizes.length && itemsColors.length > 0) {
			return itemsColors[id % itemsColors.length];
		}
		return OTHER_COLOR;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = raduis * 2;
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = Math.min(raduis, Math.min(getWidth(), getHeight()) / 2f);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float start = rotation;
		for (int i = 0; i <= itemsSizes.length; i++) {
			float sweep = sizeOf(i) * 3.6f;
			if (sweep <= 0) {
				continue;
			}
			float itemRadius = i == selectedId ? r : r * 0.92f;
			oval.set(cx - itemRadius, cy - itemRadius, cx + itemRadius, cy + itemRadius);
			paint.setColor(Color.parseColor(colorOf(i)));
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}

	/**
	 * A tap selects the item under the finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			float rate = ((angle - rotation) % 360 + 360) % 360 / 3.6f;
			int id = 0;
			float end = sizeOf(0);
			while (id < itemsSizes.length && rate >= end) {
				id++;
				end += sizeOf(id);
			}
			selectItem(id, true, true);
		}
		return true;
	}
}
