// Plain stand-in for MPAndroidChart 1.x LineChart (not served by any registry): a View that keeps
// the LineData it is given and draws it as one polyline with dots, without animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.List;

/**
 * zoom stretches the x axis (and y axis) from the left; a horizontal drag then pans over the
 * stretched part. animateX only redraws.
 */
public class LineChart extends View {

    private LineData data;
    private String description = "";
    private String unit = "";
    private boolean drawYValues = true;
    private boolean drawVerticalGrid = true;
    private boolean drawGridBackground = true;
    private XLabels xLabels = new XLabels();
    private YLabels yLabels = new YLabels();
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float panX = 0f;
    private float lastTouchX;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(10));
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1f);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawVerticalGrid(boolean enabled) {
        drawVerticalGrid = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    /** Multiplies the current scale; the zoom centre (x, y) is not used. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        this.scaleX *= scaleX;
        this.scaleY *= scaleY;
        invalidate();
    }

    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger horizontal drag is handled here; the library chart also zooms by
        // pinch.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            return true;
        case MotionEvent.ACTION_MOVE:
            float contentWidth = getWidth() - dp(40) - dp(16);
            float minPan = Math.min(0f, contentWidth - contentWidth * scaleX);
            panX = Math.max(minPan, Math.min(0f, panX + event.getX() - lastTouchX));
            lastTouchX = event.getX();
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private String format(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }

    /**
     * Only the grid, the labels, the line, the dots and the description are drawn here; the
     * library chart also draws a legend.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data or no entries nothing is drawn here, while the library chart shows a
        // no-data message.
        if (data == null || data.getDataSet() == null || data.getDataSet().getYVals().isEmpty()) {
            return;
        }
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        List<String> xVals = data.getXVals();
        boolean top = xLabels.getPosition() == XLabels.XLabelPosition.TOP_INSIDE;

        float left = dp(40);
        float right = getWidth() - dp(16);
        float topEdge = dp(16);
        float bottom = getHeight() - (top ? dp(16) : dp(28));
        float width = right - left;
        float height = bottom - topEdge;

        float min = 0f;
        float max = 0f;
        for (Entry e : entries) {
            min = Math.min(min, e.getVal());
            max = Math.max(max, e.getVal());
        }
        if (max == min) {
            max = min + 1f;
        }
        float range = (max - min) / scaleY;

        int xCount = Math.max(xVals.size(), entries.get(entries.size() - 1).getXIndex() + 1);
        float step = width * scaleX / Math.max(1, xCount - 1);

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, topEdge, right, bottom, fillPaint);
        }

        int labelCount = Math.max(2, yLabels.getLabelCount());
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < labelCount; i++) {
            float value = min + range * i / (labelCount - 1);
            float y = bottom - height * i / (labelCount - 1);
            canvas.drawLine(left, y, right, y, gridPaint);
            canvas.drawText(format(value) + unit, left - dp(4), y + dp(4), textPaint);
        }

        canvas.save();
        canvas.clipRect(left, 0, right, getHeight());

        textPaint.setTextAlign(Paint.Align.CENTER);
        float labelOffset = xLabels.isCenterXLabelTextEnabled() ? step / 2 : 0f;
        for (int i = 0; i < xVals.size(); i++) {
            float x = left + panX + step * i;
            if (drawVerticalGrid) {
                canvas.drawLine(x, topEdge, x, bottom, gridPaint);
            }
            float y = top ? topEdge + dp(12) : bottom + dp(16);
            canvas.drawText(xVals.get(i), x + labelOffset, y, textPaint);
        }

        Path path = new Path();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float x = left + panX + step * e.getXIndex();
            float y = bottom - height * (e.getVal() - min) / range;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        fillPaint.setColor(set.getCircleColor());
        for (Entry e : entries) {
            float x = left + panX + step * e.getXIndex();
            float y = bottom - height * (e.getVal() - min) / range;
            canvas.drawCircle(x, y, dp(set.getCircleSize()) / 2, fillPaint);
            if (drawYValues) {
                canvas.drawText(format(e.getVal()) + unit, x, y - dp(6), textPaint);
            }
        }
        canvas.restore();

        if (description != null && description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4), textPaint);
        }
    }
}
