// Plain stand-in for MPAndroidChart 1.x YLabels (not served by any registry): how many y labels
// LineChart draws.
package com.github.mikephil.charting.utils;

public class YLabels {

    private int labelCount = 6;

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
