/*
 * Draws up to four bars of rising height that show how far a value lies within a range. setRange
 * splits the span into four steps, setCurrentScal turns the current value into a bar count kept in
 * positions and asks for a redraw, onMeasure sizes the bars from the first entry of
 * ToastUtil.getScreenSize(), and onDraw passes each bar's geometry to one shared BarColumn.
 * setRange must run before setCurrentScal, because a step of zero leaves positions empty.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ToastUtil;

import java.util.ArrayList;

public class IndicatorView extends View {

    private int measuredWidth;
    private int measuredHeight;
    private int unitSize;
    private int indicatorHeight;
    private Paint activePaint;
    private Paint inactivePaint;
    private int dotSize;
    private int dotSpacing;
    private int stepSize;
    private final int dotBase = 12;
    private final int gapBase = 4;
    private final int referenceSize = 60;
    private int maxValue;
    private int minValue;
    private int currentScale = 0;
    private Context context;
    /**
     * Holds one entry per bar to show; onDraw reads only how many entries there are, not their
     * values.
     */
    private ArrayList<Integer> positions = new ArrayList<>();

    private BarColumn renderer = new BarColumn();

    public IndicatorView(Context context) {
        super(context);
        this.context = context;
        activePaint = new Paint();
        inactivePaint = new Paint();
        activePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue));
        inactivePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue_hide));
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray array = this.context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
        activePaint = new Paint();
        inactivePaint = new Paint();
        activePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue));
        inactivePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue_hide));
        maxValue = array.getInt(1, 0);
        minValue = array.getInt(2, 0);
        currentScale = array.getInt(0, 0);
        array.recycle();
        // setRange has to come first so that stepSize exists when setCurrentScal turns the
        // attribute value into bars.
        setRange(minValue, maxValue);
        setCurrentScal(currentScale);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        activePaint = new Paint();
        inactivePaint = new Paint();
        activePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue));
        inactivePaint.setColor(this.context.getResources().getColor(R.color.sgcp_indicator_blue_hide));
    }

    public void setRange(int minValue, int maxValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        // A quarter of the span, by integer division: min 0 and max 100 give 25, and a span under
        // 4 gives 0.
        stepSize = (this.maxValue - this.minValue) / 4;
    }

    /**
     * With a step of 25, a value of 60 gives 60 / 25 = 2 bars, 10 gives a quotient of 0 that is
     * raised to one bar, and 200 gives 8, which is capped at four.
     */
    public synchronized void setCurrentScal(int currentScal) {
        this.currentScale = currentScal;
        positions.clear();
        // Without a range this returns before postInvalidate, so no redraw is requested.
        if (stepSize == 0)
            return;
        int ridis = 0;
        if (this.currentScale / stepSize == 0) {
            ridis = 1;
        } else {
            ridis = this.currentScale / stepSize;
        }
        if (ridis > 4) {
            ridis = 4;
        }
        for (int i = 0; i < ridis; i++) {
            positions.add(stepSize * (i + 1));
        }
        postInvalidate();
    }

    public void clearPositions() {
        positions.clear();
        this.postInvalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A first screen entry of 1080 gives a unit of 135, bars 27 wide with gaps of 9, and a
        // minimum height of 90.
        unitSize = ToastUtil.getScreenSize()[0] / 8;
        indicatorHeight = 2 * unitSize / 3;
        dotSize = unitSize * dotBase / referenceSize;
        dotSpacing = unitSize * gapBase / referenceSize;
        measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST || MeasureSpec.getSize(widthMeasureSpec) <= unitSize ? unitSize : MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST || MeasureSpec.getSize(heightMeasureSpec) <= indicatorHeight ? indicatorHeight
                : MeasureSpec.getSize(heightMeasureSpec);
        // The two extra bar widths match the one-bar left offset that onDraw uses.
        measuredWidth += 2 * dotSize;
        renderer.setBaseline(measuredHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < positions.size(); ++i) {
            // Heights rise in quarters of the view height, divided as integers before the cast: a
            // height of 90 gives 22, 45, 67 and 90.
            renderer.setHeight((double) (measuredHeight * (i + 1) / 4));
            renderer.setWidth(dotSize);
            // Each bar starts one bar width in and steps by width plus gap, so the sizes above
            // give 27, 63, 99 and 135.
            renderer.setLeft(dotSize + i * dotSize + i * dotSpacing);
            // The first two bars use the active colour and any third or fourth bar uses the
            // inactive one.
            if (i > 1) {
                renderer.draw(canvas, inactivePaint);
            } else {
                renderer.draw(canvas, activePaint);
            }
        }
    }

}
