// Stand-in for MPAndroidChart's XAxis: the chart library is not served here. Keeps the settings
// FragmentMoves makes; BarChart labels the bars through its formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Keeps axis settings exactly as given: unlike MPAndroidChart, setLabelCount skips its 2-to-25
 * clamp and setTextSize neither clamps nor converts to pixels.
 */
public class XAxis {

    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private boolean drawGridLines = true;
    private float labelRotationAngle;
    private int labelCount = 6;
    private float granularity = 1f;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private float textSize = 10f;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setLabelRotationAngle(float angle) { labelRotationAngle = angle; }

    public void setLabelCount(int count) { labelCount = count; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setPosition(XAxisPosition position) { this.position = position; }
}
