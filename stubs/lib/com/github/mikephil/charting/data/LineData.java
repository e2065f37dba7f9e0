// Plain stand-in for MPAndroidChart 1.x LineData (not served by any registry): the x labels and
// the data set a LineChart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private List<String> xVals;
    private LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }
}
