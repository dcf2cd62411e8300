// Stand-in for MPAndroidChart's BarDataSet: the chart library is not served here, and FragmentMoves calls a
// setColors(entries, colors, mode) that gives each bar the colour of its activity level.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private int valueTextColor = 0xFF000000;
    private final List<Integer> entryColors = new ArrayList<>();

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int getEntryCount() { return entries.size(); }

    public BarEntry getEntryForIndex(int index) { return entries.get(index); }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public int getValueTextColor() { return valueTextColor; }

    // Mode 1 (hours): below 10, 50, 200, 400, else -> colors 0..4. Mode 2 (days): below 200, 500, else -> colors 0..2.
    public void setColors(List<BarEntry> entries, List<Integer> colors, int mode) {
        float[] limits = mode == 1 ? new float[]{10, 50, 200, 400} : new float[]{200, 500};
        entryColors.clear();
        for (BarEntry e : entries) {
            int level = 0;
            while (level < limits.length && e.getY() >= limits[level]) {
                level++;
            }
            entryColors.add(colors.get(level));
        }
    }

    public int getColor(int index) {
        return index < entryColors.size() ? entryColors.get(index) : 0xFF888888;
    }
}
