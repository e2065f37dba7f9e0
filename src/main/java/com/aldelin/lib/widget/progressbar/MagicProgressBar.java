/*
 * A rounded bar that fills a fraction 0..1 of its width over a grey track. setPercent sets the
 * fraction at once, and setSmoothPercent animates to it over 300 ms. Each call cancels any running
 * animation so only one animator writes percent.
 */
package com.aldelin.lib.widget.progressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角进度条：底色上按百分比（0~1）画出填充色，setSmoothPercent 以动画过渡到目标值。
 */
public class MagicProgressBar extends View {

    private static final int SMOOTH_DURATION = 300;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Fraction of the width that is filled; both setters clamp it to 0..1, e.g. 1.5 → 1.
     */
    private float percent;
    private ValueAnimator animator;

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0xffdcdcdc);
        fillPaint.setColor(0xff3f51b5);
    }

    public void setPercent(float percent) {
        if (animator != null) {
            animator.cancel();
        }
        this.percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    public void setSmoothPercent(float percent) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current percent, which may be mid-animation, so retargeting continues
        // without a jump.
        animator = ValueAnimator.ofFloat(this.percent, Math.max(0f, Math.min(1f, percent)));
        animator.setDuration(SMOOTH_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                MagicProgressBar.this.percent = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives round ends. The fill rectangle is width × percent,
        // e.g. 200px at 0.25 → 50px.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        rect.set(0, 0, getWidth() * percent, getHeight());
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
