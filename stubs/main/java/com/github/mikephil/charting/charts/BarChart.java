// Stand-in for MPAndroidChart's BarChart: the chart library is not served here. A plain view that keeps its data,
// axes, legend, description and view-port limits and draws one bar per entry in the entry's colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends View directly, unlike MPAndroidChart's BarChart, so there is no touch, zoom or highlight
 * handling and those flags are only stored.
 */
public class BarChart extends View {

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private boolean highlightFullBar, dragEnabled, scaleEnabled, pinchZoom;
    private float extraRightOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() { return data; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public void setDescription(Description description) { this.description = description; }

    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }

    /**
     * Only redraws at once; MPAndroidChart animates the bars' Y values over the given duration.
     */
    public void animateY(int durationMillis) { invalidate(); }

    public void setHighlightFullBarEnabled(boolean enabled) { highlightFullBar = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setExtraRightOffset(float offset) { extraRightOffset = offset; }

    /**
     * Draws only bars, value labels and x labels, with no axis lines, grid, legend or description
     * as MPAndroidChart would draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntryCount() == 0) {
            return;
        }
        BarDataSet set = data.getDataSet();
        int n = set.getEntryCount();
        float density = getResources().getDisplayMetrics().density;
        float textSize = xAxis.getTextSize() * density;
        float max = Float.isNaN(axisLeft.getAxisMaxValue()) ? 0 : axisLeft.getAxisMaxValue();
        for (int i = 0; i < n; i++) {
            max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        if (max <= 0) {
            max = 1;
        }
        float top = textSize * 2;
        float bottom = getHeight() - textSize * 2;
        float slot = (getWidth() - extraRightOffset * density) / n;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float cx = slot * i + slot / 2;
            float half = slot * data.getBarWidth() / 2;
            float barTop = bottom - (bottom - top) * e.getY() / max;
            paint.setColor(set.getColor(i));
            canvas.drawRect(cx - half, barTop, cx + half, bottom, paint);
            paint.setColor(set.getValueTextColor());
            canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), cx, barTop - textSize / 2, paint);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), cx, bottom + textSize * 1.5f, paint);
        }
    }
}
