// Plain stand-in for MPAndroidChart 1.x PieChart (not served by any registry): a View that keeps
// the PieData it is given and draws it as filled slices in the data set's colours, without
// animation or touch rotation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

/**
 * Slices start at the rotation angle (degrees clockwise from 3 o'clock) and go clockwise. A
 * highlighted slice is pushed outwards.
 */
public class PieChart extends View {

    private PieData data;
    private String description = "";
    private boolean drawYValues = true;
    private boolean drawXValues = true;
    private boolean drawCenterText = true;
    private boolean drawHoleEnabled = true;
    private boolean holeColorTransparent = false;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues = false;
    private Highlight[] highlights;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        slicePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(11));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawXValues(boolean enabled) {
        drawXValues = enabled;
    }

    /** No centre text is ever set, so this only records the flag. */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHoleEnabled = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeColorTransparent = enabled;
    }

    /** Percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Touch rotation is not drawn by this stand-in; the flag is only recorded. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** null clears every highlight. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        invalidate();
    }

    /**
     * Both durations are ignored and the chart only redraws, while the library animates the slices
     * along both axes.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    private boolean isHighlighted(int xIndex) {
        if (highlights == null) {
            return false;
        }
        for (Highlight h : highlights) {
            if (h.getXIndex() == xIndex && h.getDataSetIndex() == 0) {
                return true;
            }
        }
        return false;
    }

    private String format(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }

    /**
     * A tap does not select a slice here, since highlights come only from highlightValues, and no
     * legend is drawn; in the library a tap highlights the slice, and a legend is drawn by
     * default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn here, while the library chart shows a no-data message.
        if (data == null || data.getDataSet() == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        List<String> xVals = data.getXVals();
        float total = 0f;
        for (Entry e : entries) {
            total += e.getVal();
        }
        if (total <= 0f) {
            return;
        }

        float shift = dp(8);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - shift - dp(4);
        if (radius <= 0f) {
            return;
        }
        float inner = drawHoleEnabled ? radius * holeRadius / 100f : 0f;

        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = e.getVal() / total * 360f;
            float mid = angle + sweep / 2f;
            double rad = Math.toRadians(mid);
            float ox = 0f;
            float oy = 0f;
            if (isHighlighted(e.getXIndex())) {
                ox = (float) Math.cos(rad) * shift;
                oy = (float) Math.sin(rad) * shift;
            }
            float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            float start = angle + space / 2f;
            float drawn = sweep - space;
            if (drawn > 0f) {
                RectF outerOval = new RectF(cx + ox - radius, cy + oy - radius, cx + ox + radius,
                        cy + oy + radius);
                Path path = new Path();
                if (drawn >= 360f) {
                    path.addCircle(cx + ox, cy + oy, radius, Path.Direction.CW);
                    if (inner > 0f) {
                        path.addCircle(cx + ox, cy + oy, inner, Path.Direction.CCW);
                    }
                } else if (inner > 0f) {
                    RectF innerOval = new RectF(cx + ox - inner, cy + oy - inner, cx + ox + inner,
                            cy + oy + inner);
                    path.arcTo(outerOval, start, drawn);
                    path.arcTo(innerOval, start + drawn, -drawn);
                    path.close();
                } else {
                    path.moveTo(cx + ox, cy + oy);
                    path.arcTo(outerOval, start, drawn);
                    path.close();
                }
                slicePaint.setColor(set.getColor(i));
                canvas.drawPath(path, slicePaint);
            }

            float labelRadius = (radius + inner) / 2f;
            float lx = cx + ox + (float) Math.cos(rad) * labelRadius;
            float ly = cy + oy + (float) Math.sin(rad) * labelRadius;
            if (drawXValues && e.getXIndex() < xVals.size()) {
                canvas.drawText(xVals.get(e.getXIndex()), lx, ly, textPaint);
            }
            if (drawYValues) {
                String value = usePercentValues
                        ? format(e.getVal() / total * 100f) + " %"
                        : format(e.getVal());
                canvas.drawText(value, lx, ly + textPaint.getTextSize(), textPaint);
            }
            angle += sweep;
        }

        if (drawHoleEnabled && !holeColorTransparent && inner > 0f) {
            slicePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, inner, slicePaint);
        }

        if (description != null && description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
