// Stand-in for MPAndroidChart's ValueFormatter: the chart library is not served by the registries here.
// BarChart labels axis values and bar values through it; ChartValueFormatter overrides getFormattedValue.
package com.github.mikephil.charting.formatter;

public class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
