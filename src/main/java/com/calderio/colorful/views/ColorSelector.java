/*
 * Lays out six circles in equal cells across the width. The selected index, the optional texts and
 * the color array are kept as view state, and subclasses supply the colors lazily through
 * getColor. A tap sets the selection and turns the hint on before the callbacks run, and every
 * setter triggers a redraw.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * 颜色选择器：一行六个色块。色块颜色由子类的 {@link #getColor(int[])} 提供，
 * 可显示选中圈（select hint）和色块上的文字提示（text hint）；点击色块即选中它，
 * 先调用 {@link #onSelect(View, int)}，再通知 {@link OnColorSelectListener}。
 */
public abstract class ColorSelector extends View {
    /***色块个数*/
    private static final int COUNT = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] texts = new String[COUNT];
    private final int[] textColors = new int[COUNT];
    /***色块颜色，第一次绘制或修改时才向子类读取（子类的字段在父类构造时还未赋值）*/
    private int[] colors;
    /**
     * Stays 0 until the first tap, so getSelect reports the first cell before any tap.
     */
    private int select;
    /**
     * Off at start, so no ring shows until showSelectHint is called or the user taps.
     */
    private boolean selectHint;
    private OnColorSelectListener onColorSelectListener;

    public ColorSelector(Context context) {
        super(context);
    }

    public ColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /***
     * 用户点击色块时调用（选中状态已更新）
     * @param v 本选择器
     * @param index 色块索引
     */
    protected abstract void onSelect(View v, int index);

    /***
     * 填充六个色块的颜色
     * @param color 长度为 6 的数组
     * @return 已填充返回 true；返回 false 时下次绘制再读取
     */
    protected abstract boolean getColor(int[] color);

    private int[] colors() {
        if (colors == null) {
            int[] c = new int[COUNT];
            // Only a true result is cached. Otherwise the filled array serves this call alone, and
            // the next call asks the subclass again.
            if (getColor(c)) colors = c;
            return c;
        }
        return colors;
    }

    /***设置某个色块的颜色*/
    public void setColor(int index, int color) {
        // The index must be 0..5, or the array access throws.
        colors()[index] = color;
        invalidate();
    }

    /***当前选中的色块索引*/
    public int getSelect() {
        return select;
    }

    public void showSelectHint() {
        selectHint = true;
        invalidate();
    }

    public void hideSelectHint() {
        selectHint = false;
        invalidate();
    }

    /***
     * 在色块上显示文字
     * @param index 色块索引
     * @param text 文字
     * @param colorRes 文字颜色的资源 id，例如 android.R.color.white
     */
    public void showTextHint(int index, String text, int colorRes) {
        texts[index] = text;
        // The resource is resolved to a color now, using the view's context.
        textColors[index] = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setOnColorSelectListener(OnColorSelectListener listener) {
        onColorSelectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The wanted height is one cell, width/6, limited by the parent's spec; 720 px wide asks
        // for 120.
        setMeasuredDimension(width, resolveSize(width / COUNT, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] c = colors();
        float cell = getWidth() / (float) COUNT;
        float cy = getHeight() / 2f;
        // r is 0.35 of the smaller of cell width and height, which leaves a gap between circles.
        // The select ring at 1.25r with a 0.12r stroke reaches 1.31r, about 0.46 of a cell, so it
        // still fits inside its cell.
        float r = Math.min(cell, getHeight()) * 0.35f;
        for (int i = 0; i < COUNT; i++) {
            float cx = cell * (i + 0.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c[i]);
            canvas.drawCircle(cx, cy, r, paint);
            if (selectHint && i == select) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r * 0.12f);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy, r * 1.25f, paint);
            }
            if (texts[i] != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColors[i]);
                paint.setTextSize(r * 0.7f);
                paint.setTextAlign(Paint.Align.CENTER);
                // The shadow outlines the text. Clearing it after drawText matters because the
                // same paint draws the following circles.
                paint.setShadowLayer(r * 0.1f, 0, 0, Color.BLACK);
                canvas.drawText(texts[i], cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
                paint.clearShadowLayer();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Finds the cell under the finger: width 600 and x 250 give 250/100 = 2. An x past
            // either edge is clamped to 0 or 5 on the next line.
            int index = (int) (event.getX() / (getWidth() / (float) COUNT));
            select = Math.max(0, Math.min(COUNT - 1, index));
            showSelectHint();
            onSelect(this, select);
            if (onColorSelectListener != null) onColorSelectListener.onColorSelect(this, select);
        }
        // Consuming every event, ACTION_DOWN included, lets the view receive the later ACTION_UP.
        return true;
    }

    /***点击色块的监听*/
    public interface OnColorSelectListener {
        void onColorSelect(ColorSelector selector, int index);
    }
}
