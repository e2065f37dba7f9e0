// Plain stand-in for MPAndroidChart 1.x PieData (not served by any registry): the slice labels
// and the data set a PieChart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    private List<String> xVals;
    private PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
