// Stand-in for MPAndroidChart's ViewPortHandler: the chart library is not served here. Keeps the zoom limits.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float scale) { maxScaleX = scale; }

    public void setMaximumScaleY(float scale) { maxScaleY = scale; }
}
