// Stand-in for MPAndroidChart's YAxis: the chart library is not served here. Keeps the settings
// FragmentMoves makes; BarChart scales the bars to the axis maximum.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class YAxis {

    private float axisMinValue;
    private float axisMaxValue = Float.NaN;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private int gridColor;
    private boolean drawGridLines = true;
    private int axisLineColor;
    private int textColor;
    private boolean enabled = true;

    public void setAxisMinValue(float min) { axisMinValue = min; }

    public void setAxisMaxValue(float max) { axisMaxValue = max; }

    public float getAxisMaxValue() { return axisMaxValue; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public void setGridColor(int color) { gridColor = color; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public void setTextColor(int color) { textColor = color; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
