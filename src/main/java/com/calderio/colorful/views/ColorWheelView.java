/*
 * onSizeChanged builds two shaders around the center: a sweep of hues and a white-to-clear radial
 * overlay. onDraw paints both on one disc and then a marker for the current color. Touches turn
 * the point back into hue and saturation, move the marker through setColor and report to the
 * listener, so drawing and touch share one angle-and-distance mapping. Touched colors always have
 * value 1, and the marker ignores value.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色环：角度为色相（0 弧度在 3 点钟方向，顺时针增加），离圆心的距离为饱和度（圆心为白色）。
 * 触摸时把该点的颜色、角度（弧度 0..2π）和触摸点报告给 {@link OnColorChangeListener}，
 * 并在该点显示标记；{@link #setColor(int)} 可按颜色显示标记。
 */
public class ColorWheelView extends View {
    /**
     * With null positions the stops are spread evenly, one every 60 degrees (red 0, yellow 60,
     * green 120 and so on), matching HSV hue. Red repeats at the end so that 360 meets 0 without a
     * seam.
     */
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp; at density 3 this gives 30 px and a 7.5 px outline.
     */
    private final float markerRadius;
    private float centerX, centerY, radius;
    private boolean showMarker;
    private int markerColor;
    private OnColorChangeListener onColorChangeListener;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerRadius = 10 * getResources().getDisplayMetrics().density;
        markerPaint.setStrokeWidth(markerRadius / 4);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    /***在色环上标出此颜色（按色相和饱和度）*/
    public void setColor(int color) {
        markerColor = color;
        showMarker = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height has no limit, the view becomes a square sized by the width.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = width;
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2f;
        centerY = h / 2f;
        // The marker margin keeps a marker on the rim inside the view; for example, a 200 px view
        // with a 30 px marker gets radius 70. The floor of 1 stops RadialGradient from throwing on
        // a zero or negative radius in a tiny view.
        radius = Math.max(1, Math.min(w, h) / 2f - markerRadius);
        huePaint.setShader(new SweepGradient(centerX, centerY, HUE_COLORS, null));
        // Opaque white at the center fades to clear white at the rim, which lowers saturation
        // toward the middle.
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE,
                0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        if (showMarker) {
            float[] hsv = new float[3];
            Color.colorToHSV(markerColor, hsv);
            // Hue gives the angle and saturation gives the distance. Value is ignored, so a dark
            // green marks the same spot as pure green. For pure green (hue 120, saturation 1) the
            // marker lands at cx − 0.5r, cy + 0.87r, below the center because y grows downward.
            double angle = Math.toRadians(hsv[0]);
            float x = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
            float y = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setColor(markerColor);
            canvas.drawCircle(x, y, markerRadius, markerPaint);
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, markerRadius, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                double distance = Math.hypot(dx, dy);
                // 圆外的点收到圆周上
                if (distance > radius) {
                    // Scaling both offsets by radius/distance keeps the direction; for example,
                    // (200, 0) with radius 100 becomes (100, 0).
                    dx *= radius / distance;
                    dy *= radius / distance;
                    distance = radius;
                }
                double angle = Math.atan2(dy, dx);
                // atan2 returns −π..π, and adding 2π to negative results gives 0..2π. A touch
                // straight above the center, −π/2, becomes 3π/2, which is hue 270.
                if (angle < 0) angle += 2 * Math.PI;
                // Saturation is distance over radius, from 0 at the center to 1 on the rim; value
                // is fixed at 1.
                int color = Color.HSVToColor(new float[]{(float) Math.toDegrees(angle),
                        (float) (distance / radius), 1f});
                // setColor redraws the marker from this color, which places it at the touched
                // spot.
                setColor(color);
                if (onColorChangeListener != null) {
                    // The point is in view coordinates and is already clamped to the rim.
                    onColorChangeListener.onColorChange(color, angle,
                            new Point(Math.round(centerX + dx), Math.round(centerY + dy)));
                }
                break;
        }
        // Returning true for all events, ACTION_DOWN included, keeps MOVE and UP events coming.
        // Other actions, such as ACTION_CANCEL, change nothing.
        return true;
    }

    /***色环触摸监听*/
    public interface OnColorChangeListener {
        /**
         * @param color  触摸点的颜色
         * @param degree 触摸点的角度，单位：弧度（0..2π）
         * @param point  触摸点（本控件坐标）
         */
        void onColorChange(int color, double degree, Point point);
    }
}
