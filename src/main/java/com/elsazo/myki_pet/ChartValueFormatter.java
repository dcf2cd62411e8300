package com.elsazo.myki_pet;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Chart labels for the moves screen. Mode 1: bar values as whole numbers; mode 2: the hour axis
 * (0..23) as hours, e.g. "14h"; mode 3: day numbers and move counts as whole numbers.
 */
public class ChartValueFormatter extends ValueFormatter {

    private final int mode;

    public ChartValueFormatter(int mode) {
        this.mode = mode;
    }

    @Override
    public String getFormattedValue(float value) {
        if (mode == 2) {
            return Math.round(value) + "h";
        }
        return String.valueOf(Math.round(value));
    }
}
