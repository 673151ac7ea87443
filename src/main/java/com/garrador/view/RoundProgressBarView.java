/*
 * Draws a grey full ring and a blue arc that starts at twelve o'clock and sweeps clockwise in
 * proportion to progress over maxProgress. Both setters store volatile values and call
 * postInvalidate, so a worker thread can update them.
 */
package com.garrador.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条；setProgress 可在任意线程调用。
 */
public class RoundProgressBarView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int maxProgress = 100;
    private volatile int progress;

    public RoundProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6 dp converted to pixels and shared by both paints.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setMaxProgress(int max) {
        // A max of zero or less becomes 1, so onDraw never divides by zero.
        maxProgress = max > 0 ? max : 1;
        postInvalidate();
    }

    public void setProgress(int value) {
        // Clamped against the current max, so set the max first: with the default 100,
        // setProgress(500) stores 100.
        progress = Math.max(0, Math.min(value, maxProgress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        // Inset by half the stroke so the ring's outer edge stays inside the view.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Example: progress 250 of max 1000 sweeps 90 degrees clockwise from the top.
        canvas.drawArc(oval, -90, 360f * progress / maxProgress, false, progressPaint);
    }
}
