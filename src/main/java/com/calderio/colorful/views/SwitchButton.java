package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮: a two-state switch drawn as a rounded track with a round thumb (on = amber, thumb
 * right; off = grey, thumb left). A tap toggles it and reports the new state.
 */
public class SwitchButton extends View {
    private static final int COLOR_ON = Color.parseColor("#FFC107");
    private static final int COLOR_OFF = Color.parseColor("#90A4AE");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean open;
    private OnSwitchListener onSwitchListener;

    public interface OnSwitchListener {
        void onSwitchChange(View view, boolean state);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable makes View's touch handling end a tap in performClick.
        setClickable(true);
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * 打开 (no callback)
     */
    public void openButton() {
        // Meant for setting the state from code, for example from stored data, without a listener
        // call.
        open = true;
        invalidate();
    }

    /**
     * 关闭 (no callback)
     */
    public void closeButton() {
        open = false;
        invalidate();
    }

    /**
     * A tap (the click that View's own touch handling ends with) toggles and notifies.
     */
    @Override
    public boolean performClick() {
        // Toggles before super.performClick, so OnClickListeners already see the new state. A
        // performClick from code or accessibility toggles as well.
        open = !open;
        invalidate();
        if (onSwitchListener != null) {
            onSwitchListener.onSwitchChange(this, open);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 × 28 dp, unless the spec decides otherwise.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // A radius of half the height makes the track a pill. The thumb centre sits one radius
        // from the end.
        float radius = h / 2f;
        track.set(0, 0, getWidth(), h);
        paint.setColor(open ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // 10% inset. For example, h = 28 gives a thumb radius of 14 − 2.8 = 11.2.
        float inset = h * 0.1f;
        float cx = open ? getWidth() - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}
