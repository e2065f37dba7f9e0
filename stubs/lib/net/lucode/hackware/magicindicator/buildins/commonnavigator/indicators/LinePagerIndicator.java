// Stands in for MagicIndicator's LinePagerIndicator. A plain stand-in: a rounded line at the bottom,
// under the selected title; mode 0 spans the title, 1 its text, 2 the set line width, centred.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {

    public static final int MODE_WRAP_CONTENT = 1;

    private int mMode;
    private float mLineHeight;
    private float mLineWidth;
    private float mRoundRadius;
    private Interpolator mStartInterpolator;
    private Interpolator mEndInterpolator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private View mSelectedTitle;

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
        mLineWidth = 10 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onPageSelected(View selectedTitle) {
        mSelectedTitle = selectedTitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSelectedTitle == null) {
            return;
        }
        float left = mSelectedTitle.getLeft();
        float right = mSelectedTitle.getRight();
        // Mode 1 measures the text only when the title is a TextView, and any other title keeps
        // the full title width; MagicIndicator instead asks measurable title views for their
        // content bounds.
        if (mMode == 1 && mSelectedTitle instanceof TextView) {
            float textWidth = ((TextView) mSelectedTitle).getPaint().measureText(((TextView) mSelectedTitle).getText().toString());
            float centre = (left + right) / 2;
            left = centre - textWidth / 2;
            right = centre + textWidth / 2;
        } else if (mMode == 2) {
            float centre = (left + right) / 2;
            left = centre - mLineWidth / 2;
            right = centre + mLineWidth / 2;
        }
        mLineRect.set(left, getHeight() - mLineHeight, right, getHeight());
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
    }

    /** Kept for the slide between titles, which the stand-in does not animate. */
    public void setStartInterpolator(Interpolator startInterpolator) {
        mStartInterpolator = startInterpolator;
    }

    public void setEndInterpolator(Interpolator endInterpolator) {
        mEndInterpolator = endInterpolator;
    }

    /**
     * Only the first colour is used, whereas MagicIndicator's indicator blends between the given
     * colours as the pages scroll.
     */
    public void setColors(Integer... colors) {
        mPaint.setColor(colors[0]);
    }
}
