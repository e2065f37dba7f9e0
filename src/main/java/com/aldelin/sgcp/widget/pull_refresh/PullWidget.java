/*
 * Draws a pull-to-refresh indicator: a fixed-size circle at the top, a second circle at the bottom
 * that shrinks as the view is stretched, and curved sides joining them, with an icon inside the
 * top circle. setHeight resizes the view between minHeight and maxHeight, onMeasure recomputes
 * both circles from the measured size, and onDraw builds the outline from them. startRefreshing
 * and stopRefreshing post Runnables on one shared Handler that turn the icon every 20 ms. Each
 * task cancels the others when it is built, and detaching removes all pending callbacks.
 */
package com.aldelin.sgcp.widget.pull_refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;

public class PullWidget extends View {

    /**
     * Upper clamp for setHeight, fixed in the constructor at three times the resource minimum
     * height.
     */
    private float maxHeight;

    /**
     * Diameter of the top circle, read from a dimension resource; it is also the bottom circle's
     * size when the view is at minHeight.
     */
    private float contentHeight;

    private int width;
    private int height;
    private Rect bounds = new Rect();
    private Drawable icon;
    private float minHeight;
    /**
     * Diameter of the bottom circle, recomputed in layoutIndicators so it shrinks as the view
     * grows taller.
     */
    private float indicatorSize;
    /**
     * Degrees the icon is turned while refreshing is true.
     */
    private float rotation;

    /**
     * Stores the value only in this widget's field, which setHeight clamping and layoutIndicators
     * read; View's own minimum is not passed the value, and maxHeight is not recomputed from it.
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    /**
     * The argument is the pull distance added on top of minHeight, then clamped. Example with
     * minHeight 40 and maxHeight 120: 100 gives 140, clamped to 120; -10 gives 30, raised to 40; 0
     * gives exactly 40.
     */
    public void setHeight(int value) {
        int newHeight = (int)(value + minHeight);
        if (newHeight > maxHeight) newHeight = (int)maxHeight;
        if (newHeight < minHeight) newHeight = (int)minHeight;

        height = newHeight;
        // Needs layout params, so the view must already belong to a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = newHeight;
        setLayoutParams(params);
        postInvalidate();
        requestLayout();
    }

    /**
     * When true, onDraw turns the icon by rotation.
     */
    private boolean refreshing;

    /**
     * Building the SpinRefreshTask already sets refreshing, cancels the finish task and collapses
     * the view; removing the old task first keeps only one spin loop scheduled.
     */
    public void startRefreshing() {
        handler.removeCallbacks(spinTask);
        spinTask = new SpinRefreshTask();
        handler.post(spinTask);
    }
    public void stopRefreshing() {
        handler.removeCallbacks(finishTask);
        finishTask = new FinishRefreshTask();
        handler.post(finishTask);
    }
    private class SpinRefreshTask implements Runnable {

        /**
         * These steps run at once on the calling thread, before the task itself is posted.
         */
        public SpinRefreshTask() {
            refreshing = true;
            handler.removeCallbacks(shrinkTask);
            handler.removeCallbacks(finishTask);
            setHeight(0);
        }

        @Override
        public void run() {
            // Adds 20 degrees per frame: 0, 20, ... 360, then back to 0.
            if (rotation < 360) {
                rotation += 20;
            }
            else {
                rotation = 0;
            }
            invalidate();

            // Reposts whatever spinTask now refers to, so the loop keeps running until a
            // removeCallbacks call cancels it.
            handler.postDelayed(spinTask, 20);
        }
    }
    private class FinishRefreshTask implements Runnable {

        /**
         * Leaves refreshing true so the icon stays turned while it eases to rest, and stops the
         * spin loop.
         */
        public FinishRefreshTask() {
            refreshing = true;
            handler.removeCallbacks(shrinkTask);
            handler.removeCallbacks(spinTask);
            setHeight(0);
        }

        @Override
        public void run() {
            // Halves the gap to 359 each frame, e.g. 200 becomes 279.5, then 319.25, then 339.125.
            rotation += (359 - rotation) * 0.5f;

            if (rotation < 359) {
                // While still below 359, schedules another frame 20 ms later.
                handler.postDelayed(finishTask, 20);
            }
            else {
                // On reaching 359 the angle resets, the icon is drawn unturned again, and the
                // listener is told refreshing has ended.
                rotation = 0;
                refreshing = false;
                if (listener != null) listener.onRefreshComplete();
            }

            invalidate();
        }
    }
    /**
     * Halves offset toward zero each frame and resizes the owner to match, e.g. 100, 50, 25, 12,
     * 6, 3, 1, 0; at zero it reports onPullReset. owner and offset must be assigned before it
     * runs.
     */
    private class ShrinkTask implements Runnable {
        PullWidget owner;
        private int offset;

        @Override
        public void run() {
            offset = (int)(offset + (-offset) * 0.5f);
            owner.setHeight(offset);

            if (offset > 0) {
                owner.handler.postDelayed(owner.shrinkTask, 20);
            }
            else {
                if (owner.listener != null) owner.listener.onPullReset();
            }
        }

    }

    //--------------------------------------------------------------------------------------------------------------------
    // Event listener
    //--------------------------------------------------------------------------------------------------------------------

    private PullStateListener listener;
    private SpinRefreshTask spinTask;
    private FinishRefreshTask finishTask;
    private ShrinkTask shrinkTask;
    /**
     * Shared by all tasks so that removeCallbacks in any method can cancel any of them.
     */
    private Handler handler;

    public void setOnStateChangeListener(PullStateListener listener) {
        this.listener = listener;
    }

    public PullStateListener getOnStateChangeListener() {
        return listener;
    }

    /**
     * onRefreshComplete follows the end of the finish animation; onPullReset follows the shrink
     * reaching zero.
     */
    public static interface PullStateListener {

        public void onRefreshComplete();
        public void onPullReset();

    }

    public PullWidget(Context context) {
        this(context, null);
    }

    public PullWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // paint already exists here because field initializers run right after super(); the grey
        // can be replaced through setColor.
        paint.setColor(0xFF999999);
        path = new Path();

        icon = context.getResources().getDrawable(R.drawable.icon_pullwidget);
        minHeight = context.getResources().getDimensionPixelOffset(R.dimen.minimum_height);
        // maxHeight depends on the resource value only, not on later setMinimumHeight calls.
        maxHeight = minHeight * 3f;

        contentHeight = context.getResources().getDimensionPixelOffset(R.dimen.minimum_content_height);
        indicatorSize = contentHeight;

        refreshing = false;
        rotation = 0;

        // Handler() binds to the constructing thread's Looper, so the widget must be built on a
        // thread that has one, such as the UI thread.
        handler = new Handler();
    }

    private RectF headRect = new RectF();
    private RectF arcRect  = new RectF();
    private Point center = new Point();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Cancels pending frames so no task keeps resizing or invalidating a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(spinTask);
        handler.removeCallbacks(finishTask);
        handler.removeCallbacks(shrinkTask);
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredHeight() < minHeight) {
            height = (int)minHeight;
            setMeasuredDimension(getMeasuredWidth(), height);
        }
        // Width is also clamped to minHeight so the top circle has room.
        if (getMeasuredWidth() < minHeight) {
            width = (int)minHeight;
            setMeasuredDimension(width, getMeasuredHeight());
        }

        width  = getMeasuredWidth();
        height = getMeasuredHeight();

        layoutIndicators(width, height);
    }

    /**
     * Places the top circle as a contentHeight square centred horizontally within the top
     * minHeight band.
     */
    private void layoutIndicators(int width, int height) {
        center.x = width / 2;
        center.y = height / 2;

        // 上头部矩形
        headRect.left = center.x - contentHeight / 2f;
        headRect.top  = (minHeight - contentHeight) / 2f;
        headRect.right = headRect.left + contentHeight;
        headRect.bottom = headRect.top + contentHeight;

        // 下头部矩形
        indicatorSize = contentHeight * ((maxHeight - (height - minHeight)) / maxHeight);
        arcRect.left = center.x - indicatorSize / 2f;
        // Equals height - minHeight/2 - indicatorSize/2, which centres the bottom circle within
        // the bottom minHeight band.
        arcRect.top  = height - indicatorSize - (minHeight - indicatorSize) / 2f;
        arcRect.right = arcRect.left + indicatorSize;
        arcRect.bottom = arcRect.top + indicatorSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // =============================================================================
        // 矩形路径
        // =============================================================================

        path.reset();
        // Starts at the left edge of the top circle, level with its centre, so the arc that
        // follows joins without a gap.
        path.moveTo(headRect.left, minHeight / 2f);

        // 上半圆
        path.arcTo(headRect, 180f, 180f);

        // 侧边 - 右
        path.quadTo(arcRect.right, center.y, arcRect.right, height - minHeight / 2f);

        // 下半圆
        path.arcTo(arcRect, 0f, 180f);

        // 侧边 - 左
        path.quadTo(arcRect.left, center.y, headRect.left, minHeight / 2f);

        // The outline goes clockwise: over the top arc, down the right curve, around the bottom
        // arc, and up the left curve back to the start.
        canvas.drawPath(path, paint);

        // =============================================================================
        // 指示器图标
        // =============================================================================
        headRect.round(bounds);
        // The icon fills the top circle's bounds, rounded to whole pixels.
        icon.setBounds(bounds);

        // save and restore keep the rotation from affecting anything drawn later on this canvas.
        if (refreshing) {
            canvas.save();
            canvas.rotate(rotation, icon.getBounds().centerX(), icon.getBounds().centerY());
            icon.draw(canvas);
            canvas.restore();
        }
        else icon.draw(canvas);
    }

}
