package com.elsazo.myki_pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with the text given by setShowText drawn in its centre.
 */
public class CircleView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String showText = "";

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShowText(String text) {
        showText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius * 0.7f);
        // The baseline is moved down by half the text height so the text sits in the middle.
        canvas.drawText(showText, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
