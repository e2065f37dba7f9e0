/*
 * Lays out every adapter item as a child in one left-to-right row, and scrolls them sideways by
 * shifting their positions by scrollOffset. Children are rebuilt from the adapter whenever
 * dataChanged is set, by setAdapter or the data-set observer, in whichever of onMeasure or
 * onLayout runs first. onLayout then places the children and clamps the offset. A horizontal drag
 * past the touch slop is taken from the children in onInterceptTouchEvent and turned into offset
 * changes in onTouchEvent, while taps stay with the children's own click listeners.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out in one row that scrolls sideways. Rows are bound when the adapter is set or its
 * data changes; a tap on a row reports an item click and a long press an item long click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Starts true so the first measure pass builds the children.
	 */
	private boolean dataChanged = true;
	/**
	 * Pixels the row is shifted left; scrollBy and onLayout keep it between 0 and contentWidth
	 * minus the view width.
	 */
	private int scrollOffset;
	private int contentWidth;
	private float lastX;
	private boolean dragging;
	private final int touchSlop;

	/**
	 * A change only sets the flag and requests layout; the children are rebuilt on the next pass,
	 * not here.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaching from the old adapter keeps its later changes from rebuilding this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			// Every item gets a fresh view from getView with a null convertView. Nothing is
			// recycled, so all items exist as children at once.
			for (int i = 0; i < adapter.getCount(); i++) {
				addItem(adapter.getView(i, null, this), i);
			}
		}
		int height = bottom - top;
		// Example: widths 100 and 150 with offset 30 place the children at -30..70 and 70..220,
		// and contentWidth becomes 250.
		int x = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x + scrollOffset;
		// If the content shrank, the offset is pulled back. In a 200-px view with contentWidth 250
		// the limit is 50, so an offset of 80 shifts every child 30 px right and becomes 50.
		int maxOffset = Math.max(0, contentWidth - (right - left));
		if (scrollOffset > maxOffset) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(scrollOffset - maxOffset);
			}
			scrollOffset = maxOffset;
		}
	}

	private void addItem(final View child, final int position) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout adds the child without requesting another layout, which matters because
		// this runs inside measure or layout.
		addViewInLayout(child, -1, params, true);
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is fixed when the child is built and stays right until the next
				// rebuild.
				performItemClick(view, position, adapter.getItemId(position));
			}
		});
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				OnItemLongClickListener listener = getOnItemLongClickListener();
				if (listener == null) {
					// With no listener the long press is not consumed, so the child's default
					// handling goes on.
					return false;
				}
				listener.onItemLongClick(HorizontalListView.this, view, position, adapter.getItemId(position));
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adapter != null && dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				addItem(adapter.getView(i, null, this), i);
			}
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Unless the height is exact, it becomes the tallest child, capped by the AT_MOST size.
		// The width is always the size from the spec.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int tallest = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				tallest = Math.max(tallest, child.getMeasuredHeight());
			}
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(tallest, height) : tallest;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Stays false for small movements, so taps reach the children; once true, the rest
				// of the gesture goes to onTouchEvent.
				if (Math.abs(event.getX() - lastX) > touchSlop) {
					dragging = true;
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging left lowers x, so the offset grows and the content moves left.
			scrollBy(lastX - event.getX());
			lastX = event.getX();
		}
		return true;
	}

	private void scrollBy(float dx) {
		int max = Math.max(0, contentWidth - getWidth());
		// Clamps into the scrollable range; the new positions appear after the requested layout.
		scrollOffset = Math.max(0, Math.min(max, scrollOffset + (int) dx));
		requestLayout();
	}
}
