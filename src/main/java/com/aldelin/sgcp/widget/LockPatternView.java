/*
 * Draws a 3x3 grid of dots and records, in order, the dots a finger passes through. It fills
 * pattern and the selected grid together, so each dot joins at most once. A down event clears any
 * earlier pattern, and moves add dots along the path between successive touch points. Lifting the
 * finger reports a copy of the finished pattern to the listener and leaves it drawn until the next
 * down or clearPattern. All geometry comes from getCellSize, a third of the smaller content side,
 * with the grid centred along the longer side.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.aldelin.sgcp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码图案
 */
public class LockPatternView extends View {

	private static final int SIZE = 3;
	private static final float DOT_RADIUS_RATIO = 0.12f;
	private static final float RING_RADIUS_RATIO = 0.3f;
	/**
	 * Because 0.35 + 0.35 is under one cell, the hit circles of neighbouring dots never overlap,
	 * so a point hits at most one dot.
	 */
	private static final float HIT_RADIUS_RATIO = 0.35f;
	private static final float LINE_WIDTH_RATIO = 0.05f;
	private static final int MIN_SIZE_DP = 240;

	/**
	 * Shared Cell instances, one per position, so every pattern holds the same objects for the
	 * same dot.
	 */
	private static final Cell[][] CELLS = createCells();

	/**
	 * 图案中的一个点
	 */
	public static final class Cell {
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> pattern = new ArrayList<Cell>();
	/**
	 * Mirrors pattern so that checking whether a dot is already used needs no list search;
	 * resetPattern clears both.
	 */
	private final boolean[][] selected = new boolean[SIZE][SIZE];
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path linePath = new Path();
	private final int normalColor;
	private final int selectedColor;

	private OnPatternListener onPatternListener;
	/**
	 * True from the first hit dot until the finger lifts; while set, onDraw extends the line to
	 * the finger.
	 */
	private boolean patternInProgress;
	private float touchX;
	private float touchY;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		normalColor = getResources().getColor(R.color.lock_dot_normal);
		selectedColor = getResources().getColor(R.color.lock_dot_selected);
		dotPaint.setStyle(Paint.Style.FILL);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(selectedColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(selectedColor);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	private static Cell[][] createCells() {
		Cell[][] cells = new Cell[SIZE][SIZE];
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				cells[row][column] = new Cell(row, column);
			}
		}
		return cells;
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void clearPattern() {
		resetPattern();
		invalidate();
	}

	/**
	 * 按顺序把每个点写成 row * 3 + column，例如第一行三个点为 "012"
	 */
	public static String patternToString(List<Cell> pattern) {
		// Each cell gives one digit from 0 to 8, so the string has one character per cell; the
		// diagonal from top-left to bottom-right gives "048".
		if (pattern == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (Cell cell : pattern) {
			builder.append(cell.row * SIZE + cell.column);
		}
		return builder.toString();
	}

	/**
	 * Neither redraws nor notifies; callers invalidate and send onPatternCleared themselves.
	 */
	private void resetPattern() {
		pattern.clear();
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				selected[row][column] = false;
			}
		}
		patternInProgress = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example: with width AT_MOST 1080 and height AT_MOST 600 the view measures 600 by 600;
		// with both unspecified at a density of 2 it is 480 by 480.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = heightMode == MeasureSpec.UNSPECIFIED
					? (int) (MIN_SIZE_DP * getResources().getDisplayMetrics().density) : height;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, height);
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, width);
		}
		setMeasuredDimension(width, height);
	}

	private float getCellSize() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 300 by 450 content area gives 100-px cells, and getCenterY adds (450 - 300) /
		// 2 = 75, so row 0 is centred at 125 plus the top padding.
		return Math.max(0, Math.min(width, height)) / (float) SIZE;
	}

	private float getCenterX(int column) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		float cellSize = getCellSize();
		return getPaddingLeft() + (width - cellSize * SIZE) / 2 + cellSize * (column + 0.5f);
	}

	private float getCenterY(int row) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cellSize = getCellSize();
		return getPaddingTop() + (height - cellSize * SIZE) / 2 + cellSize * (row + 0.5f);
	}

	/**
	 * 圆心与 (x, y) 相距不超过 HIT_RADIUS_RATIO 个格宽的点，没有则返回 null
	 */
	private Cell hitCell(float x, float y) {
		float cellSize = getCellSize();
		// The cell size is zero before layout, and then no dot can be hit.
		if (cellSize <= 0) {
			return null;
		}
		float hitRadius = cellSize * HIT_RADIUS_RATIO;
		for (int row = 0; row < SIZE; row++) {
			float dy = y - getCenterY(row);
			// Skips a whole row whose centre line is out of reach before testing its columns.
			if (Math.abs(dy) > hitRadius) {
				continue;
			}
			for (int column = 0; column < SIZE; column++) {
				float dx = x - getCenterX(column);
				if (dx * dx + dy * dy <= hitRadius * hitRadius) {
					return CELLS[row][column];
				}
			}
		}
		return null;
	}

	private void addHit(float x, float y) {
		Cell cell = hitCell(x, y);
		// Already-selected dots are ignored, so passing over a dot again adds nothing.
		if (cell == null || selected[cell.row][cell.column]) {
			return;
		}
		selected[cell.row][cell.column] = true;
		pattern.add(cell);
		// onPatternStart fires on the first dot hit. That may come on a move rather than the down
		// event if the touch began between dots.
		if (pattern.size() == 1) {
			patternInProgress = true;
			if (onPatternListener != null) {
				onPatternListener.onPatternStart();
			}
		}
		if (onPatternListener != null) {
			// Listeners get a copy, so later additions or a reset do not change a list they keep.
			onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
		}
	}

	/**
	 * 沿上一个触点到 (x, y) 的线段逐步检测，手指快速划过的点也按经过的顺序加入
	 */
	private void addHitsTo(float x, float y) {
		// Samples the segment at points much closer together than a hit circle is wide, so a quick
		// stroke still picks up the dots it crosses. With 100-px cells the step is 17.5, so a
		// 100-px move gives 5 points at sixths of the way, then the end point.
		float step = getCellSize() * HIT_RADIUS_RATIO / 2;
		float dx = x - touchX;
		float dy = y - touchY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		int steps = step > 0 ? (int) (distance / step) : 0;
		for (int i = 1; i <= steps; i++) {
			addHit(touchX + dx * i / (steps + 1), touchY + dy * i / (steps + 1));
		}
		addHit(x, y);
		touchX = x;
		touchY = y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (getParent() != null) {
					// Keeps a scrolling parent from taking the gesture once drawing starts.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				boolean hadPattern = !pattern.isEmpty();
				resetPattern();
				if (hadPattern && onPatternListener != null) {
					onPatternListener.onPatternCleared();
				}
				touchX = x;
				touchY = y;
				addHit(x, y);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Historical points are replayed in order, so dots crossed within one event keep
				// their order.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addHitsTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addHitsTo(x, y);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// The final segment is added before reporting. An empty pattern reports nothing,
				// and a finished one stays selected on screen.
				addHitsTo(x, y);
				if (!pattern.isEmpty()) {
					patternInProgress = false;
					if (onPatternListener != null) {
						onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
					}
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancel discards the pattern, notifying only if there was one.
				if (!pattern.isEmpty()) {
					resetPattern();
					if (onPatternListener != null) {
						onPatternListener.onPatternCleared();
					}
				}
				invalidate();
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellSize = getCellSize();
		if (cellSize <= 0) {
			return;
		}
		if (!pattern.isEmpty()) {
			linePaint.setStrokeWidth(cellSize * LINE_WIDTH_RATIO);
			linePath.rewind();
			for (int i = 0; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				if (i == 0) {
					linePath.moveTo(getCenterX(cell.column), getCenterY(cell.row));
				} else {
					linePath.lineTo(getCenterX(cell.column), getCenterY(cell.row));
				}
			}
			// The open end follows the finger while the pattern is in progress.
			if (patternInProgress) {
				linePath.lineTo(touchX, touchY);
			}
			canvas.drawPath(linePath, linePaint);
		}
		ringPaint.setStrokeWidth(cellSize * LINE_WIDTH_RATIO / 2);
		// Dots are drawn after the line so they sit on top of it.
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				float centerX = getCenterX(column);
				float centerY = getCenterY(row);
				dotPaint.setColor(selected[row][column] ? selectedColor : normalColor);
				canvas.drawCircle(centerX, centerY, cellSize * DOT_RADIUS_RATIO, dotPaint);
				if (selected[row][column]) {
					canvas.drawCircle(centerX, centerY, cellSize * RING_RADIUS_RATIO, ringPaint);
				}
			}
		}
	}
}
