/*
 * A custom-drawn vertical wheel: value is the item at the centre row, and offset is how far the
 * content is displaced from that position. Touch moves offset, and step shifts value by one item
 * whenever offset passes half an item height. On release, animateOffsetToZero settles the wheel
 * and calls OnValueChangedListener once if the value differs from the one at touch-down.
 * smoothScrollToValue uses the same offset animation for programmatic moves. Drawing and hit tests
 * both use itemHeight, which is the content height divided by showCount.
 */
package com.aldelin.lib.widget.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择器：showCount 行，中间一行为选中项。手指拖动滚轮，松开后对齐到最近的一项，
 * 选中项变化时回调 OnValueChangedListener；拖动中每经过一项回调 OnValueChangeListenerInScrolling。
 * 值域为 minValue..maxValue；设置了显示文本时值为文本的索引，否则显示数值本身（至少两位）。
 */
public class NumberPickerView extends View {

    public interface OnValueChangedListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    public interface OnValueChangeListenerInScrolling {
        void onValueChangeInScrolling(NumberPickerView picker, int oldVal, int newVal);
    }

    private static final int DEFAULT_SHOW_COUNT = 3;
    private static final int SCROLL_DURATION = 300;

    /**
     * When set, value - minValue indexes this array. The setters that install texts fix the range
     * to 0..length-1.
     */
    private String[] displayedValues;
    private int minValue = 0;
    private int maxValue = 0;
    /**
     * Kept inside minValue..maxValue by clamp in every setter and by step while dragging.
     */
    private int value = 0;

    private int showCount = DEFAULT_SHOW_COUNT;
    private int normalTextSize;
    private int selectTextSize;
    private int hintTextSize;
    private int normalTextColor = 0xff555555;
    private int selectedTextColor = 0xffee5544;
    private int hintTextColor = 0xffee5544;
    private int dividerColor = 0xffee5544;
    private boolean showDivider = true;
    private boolean wrapSelectorWheel = true;

    private OnValueChangedListener onValueChangedListener;
    private OnValueChangeListenerInScrolling onValueChangeListenerInScrolling;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 内容相对选中位置的偏移（像素），向下为正 */
    private float offset;
    /**
     * Y of the previous touch event, so each MOVE adds only the distance since the last event.
     */
    private float lastY;
    /**
     * Compared with value on release, so one drag yields at most one change callback.
     */
    private int valueOnTouchDown;
    private boolean dragging;
    /**
     * Non-null only while an offset animation runs; cleared when it ends or is stopped.
     */
    private ValueAnimator scroller;

    public NumberPickerView(Context context) {
        super(context);
        init();
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        normalTextSize = spToPx(14);
        selectTextSize = spToPx(16);
        hintTextSize = spToPx(14);
    }

    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    // ---------------- 值与显示文本 ----------------

    public void setMinValue(int minValue) {
        // Raises maxValue when it falls below the new minimum, so the range never inverts, and
        // re-clamps value.
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        value = clamp(value);
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(maxValue, minValue);
        value = clamp(value);
        invalidate();
    }

    public int getMaxValue() {
        return maxValue;
    }

    /** 直接设置当前值（超出值域时取边界），不回调 */
    public void setValue(int value) {
        // Stops any running animation first so its frame updates do not overwrite the offset reset
        // here.
        stopScrolling();
        this.value = clamp(value);
        offset = 0;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /** 设置显示文本并选中 pickedIndex；值域变为 0..length-1 */
    public void setDisplayedValuesAndPickedIndex(String[] values, int pickedIndex, boolean needRefresh) {
        stopScrolling();
        displayedValues = values;
        minValue = 0;
        maxValue = values.length - 1;
        value = clamp(pickedIndex);
        offset = 0;
        if (needRefresh) {
            requestLayout();
        }
        invalidate();
    }

    /** 换成新的显示文本；原选中索引超出新范围时取最后一项 */
    public void refreshDisplayedValues(String[] values) {
        stopScrolling();
        displayedValues = values;
        minValue = 0;
        maxValue = values.length - 1;
        // Keeps the current index when it still fits, e.g. index 30 with a new 29-entry list
        // becomes 28.
        value = clamp(value);
        offset = 0;
        invalidate();
    }

    /** 按相对 minValue 的索引选中，不回调 */
    public void setPickedIndexRelativeToRaw(int index) {
        setValue(minValue + index);
    }

    /** 当前选中项的文本 */
    public String getContentByCurrValue() {
        return contentOf(value);
    }

    private String contentOf(int v) {
        if (displayedValues != null) {
            return displayedValues[v - minValue];
        }
        // Numbers 0..9 are zero-padded, e.g. 7 → "07". Negatives and numbers of 10 or more are
        // printed as is.
        return v >= 0 && v < 10 ? "0" + v : String.valueOf(v);
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    // ---------------- 外观 ----------------

    public void setShowCount(int showCount) {
        // A non-positive count falls back to 3 rows; requestLayout is needed because measured
        // height and item height depend on it.
        this.showCount = showCount > 0 ? showCount : DEFAULT_SHOW_COUNT;
        requestLayout();
    }

    public void setNormalTextSize(int normalTextSize) {
        if (normalTextSize > 0) {
            this.normalTextSize = normalTextSize;
        }
        // Text size feeds onMeasure and the fallback item height, so a new layout pass is
        // requested.
        requestLayout();
    }

    public void setSelectTextSize(int selectTextSize) {
        if (selectTextSize > 0) {
            this.selectTextSize = selectTextSize;
        }
        requestLayout();
    }

    public void setHintTextSize(int hintTextSize) {
        if (hintTextSize > 0) {
            this.hintTextSize = hintTextSize;
        }
    }

    public void setNormalTextColor(int normalTextColor) {
        this.normalTextColor = normalTextColor;
        invalidate();
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        invalidate();
    }

    public void setHintTextColor(int hintTextColor) {
        this.hintTextColor = hintTextColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        invalidate();
    }

    /** 是否首尾相接循环滚动 */
    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
        invalidate();
    }

    // ---------------- 监听 ----------------

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.onValueChangedListener = listener;
    }

    public void setOnValueChangeListenerInScrolling(OnValueChangeListenerInScrolling listener) {
        this.onValueChangeListenerInScrolling = listener;
    }

    // ---------------- 滚动 ----------------

    public boolean isScrolling() {
        return dragging || (scroller != null && scroller.isRunning());
    }

    /**
     * 从 fromValue 滚动到 toValue；needRespond 为 true 且值有变化时，滚动结束后回调 OnValueChangedListener
     */
    public void smoothScrollToValue(int fromValue, int toValue, final boolean needRespond) {
        // value jumps to the target at once, while offset is set so the from item still appears at
        // the centre. E.g. from 2 to 5 with 40px rows gives offset 120, and animating to 0 slides
        // item 5 into place. The callback fires after the animation, and only if the clamped
        // values differ.
        stopScrolling();
        final int from = clamp(fromValue);
        final int to = clamp(toValue);
        value = to;
        offset = (to - from) * itemHeight();
        animateOffsetToZero(new Runnable() {
            @Override
            public void run() {
                if (needRespond && from != to) {
                    notifyValueChanged(from, to);
                }
            }
        });
    }

    /**
     * Listeners are removed before cancel because cancelling a ValueAnimator calls onAnimationEnd,
     * which would otherwise run a stale callback.
     */
    private void stopScrolling() {
        if (scroller != null) {
            scroller.removeAllListeners();
            scroller.cancel();
            scroller = null;
        }
    }

    /**
     * With nothing to animate, the end action runs synchronously.
     */
    private void animateOffsetToZero(final Runnable onEnd) {
        if (offset == 0) {
            invalidate();
            onEnd.run();
            return;
        }
        scroller = ValueAnimator.ofFloat(offset, 0f);
        scroller.setDuration(SCROLL_DURATION);
        scroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        scroller.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing scroller before running onEnd makes isScrolling false by the time the
                // listener is called.
                offset = 0;
                scroller = null;
                invalidate();
                onEnd.run();
            }
        });
        scroller.start();
    }

    private void notifyValueChanged(int oldVal, int newVal) {
        if (onValueChangedListener != null) {
            onValueChangedListener.onValueChange(this, oldVal, newVal);
        }
    }

    /**
     * Before layout (height 0) it falls back to twice the selected text size, which matches the
     * per-row height in onMeasure. E.g. 300px of content with 3 rows gives 100px.
     */
    private float itemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height > 0 ? height / (float) showCount : selectTextSize * 2f;
    }

    /** 拖动时移动一项；不循环时到边界为止 */
    private boolean step(int delta) {
        int next = value + delta;
        if (next < minValue || next > maxValue) {
            if (!wrapSelectorWheel || maxValue == minValue) {
                return false;
            }
            // Wrapping jumps to the opposite end, and a single-item range never wraps. The
            // in-scrolling listener is told about each item passed.
            next = next < minValue ? maxValue : minValue;
        }
        int old = value;
        value = next;
        if (onValueChangeListenerInScrolling != null) {
            onValueChangeListenerInScrolling.onValueChangeInScrolling(this, old, next);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // end() jumps any running settle animation to its finish, so its pending callback
                // fires before a new drag begins.
                if (scroller != null) {
                    scroller.end();
                }
                // Keeps parents from intercepting the vertical drag once this wheel has the touch.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                lastY = event.getY();
                valueOnTouchDown = value;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offset follows the finger. Each time it passes half an item, value steps one
                // item and offset moves back by a whole item. E.g. with 40px rows, a 25px downward
                // drag gives offset 25 > 20, so value goes down by one and offset becomes -15.
                offset += event.getY() - lastY;
                lastY = event.getY();
                while (offset > itemHeight / 2 && step(-1)) {
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && step(1)) {
                    offset += itemHeight;
                }
                // At a non-wrapping end, the offset is cleared so the content cannot drift past
                // the first or last item.
                if ((value == minValue && !wrapSelectorWheel && offset > 0)
                        || (value == maxValue && !wrapSelectorWheel && offset < 0)) {
                    offset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                final int oldValue = valueOnTouchDown;
                // Settles to the centred item and reports once, against the value at touch-down. A
                // drag that returns to its start value reports nothing.
                animateOffsetToZero(new Runnable() {
                    @Override
                    public void run() {
                        if (oldValue != value) {
                            notifyValueChanged(oldValue, value);
                        }
                    }
                });
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // ---------------- 测量与绘制 ----------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the widest of "0000" and every displayed text at the selected size, plus
        // padding and 16sp. Height is showCount rows of twice the selected text size. resolveSize
        // applies the parent's constraints.
        paint.setTextSize(selectTextSize);
        float textWidth = paint.measureText("0000");
        if (displayedValues != null) {
            for (String text : displayedValues) {
                textWidth = Math.max(textWidth, paint.measureText(text));
            }
        }
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight() + spToPx(16);
        int height = showCount * selectTextSize * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centreX = getWidth() / 2f;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // One extra row on each side is drawn so rows sliding in at the edges are visible, e.g.
        // showCount 3 draws k = -2..2.
        int half = showCount / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int v = value + k;
            if (v < minValue || v > maxValue) {
                if (!wrapSelectorWheel || maxValue == minValue) {
                    continue;
                }
                int count = maxValue - minValue + 1;
                // Maps out-of-range positions around the ring, e.g. range 0..11 with v = -1 gives
                // ((-1 % 12) + 12) % 12 = 11.
                v = minValue + ((v - minValue) % count + count) % count;
            }
            float y = centreY + k * itemHeight + offset;
            // A row counts as selected while its centre is within half an item of the middle, so
            // the styling moves over during a drag.
            boolean selected = Math.abs(y - centreY) < itemHeight / 2;
            paint.setTextSize(selected ? selectTextSize : normalTextSize);
            paint.setColor(selected ? selectedTextColor : normalTextColor);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Shifting the baseline by -(ascent + descent) / 2 centres the glyphs vertically on y.
            canvas.drawText(contentOf(v), centreX, y - (metrics.ascent + metrics.descent) / 2, paint);
        }
        if (showDivider) {
            paint.setColor(dividerColor);
            paint.setStrokeWidth(2);
            // The two lines sit half an item above and below the centre and bound the selected
            // row.
            canvas.drawLine(0, centreY - itemHeight / 2, getWidth(), centreY - itemHeight / 2, paint);
            canvas.drawLine(0, centreY + itemHeight / 2, getWidth(), centreY + itemHeight / 2, paint);
        }
    }
}
