// Stand-in for MPAndroidChart's BarData: the chart library is not served here. Holds one data set and the bar width.
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet dataSet;
    private float barWidth = 0.85f;
    private boolean highlightEnabled = true;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() { return dataSet; }

    public void setBarWidth(float width) { barWidth = width; }

    public float getBarWidth() { return barWidth; }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
}
