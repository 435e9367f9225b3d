/*
 * Draws a background ring, an arc over it whose sweep follows the progress, and the progress
 * number in the middle. setProgress clamps the value and asks for a redraw, and onDraw derives
 * every size from the smaller side of the view.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;

/**
 * A ring showing a progress of 0 to 100 as an arc from the top, clockwise, with the number in the
 * middle.
 */
public class CircleProgressView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.colorPanel));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorText));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 shows as 100 and -5 shows as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke lies outside the radius, so subtracting the stroke keeps the ring inside
        // the view. For example, size 120 gives stroke 10 and radius 55, so the outer edge sits 60
        // from the center.
        float radius = (size - stroke) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 starts the arc at the top;
        // progress 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90, progress * 360f / 100, false, arcPaint);
        // 文字垂直居中
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        // Ascent is negative and descent is positive, so subtracting half their sum moves the
        // baseline down until the middle of the text sits on cy.
        canvas.drawText(String.valueOf(progress), cx, textY, textPaint);
    }
}
