// Plain stand-in for MPAndroidChart 1.x LineDataSet (not served by any registry): the entries of
// one line and how LineChart draws them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * One line colour is kept here, while the library keeps a list of colours; the highlight colour is
 * stored, but no highlight is drawn.
 */
public class LineDataSet {

    private List<Entry> yVals;
    private String label;
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private int highLightColor = Color.rgb(255, 187, 115);
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setCircleSize(float size) {
        circleSize = size;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }
}
