/*
 * An image button that paints an accent-coloured circle, centred and as large as the view allows,
 * before the image button's own drawing puts the src icon on top.
 */
package com.calderio.colorful.views.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;

/**
 * A round button: a filled circle drawn behind its src icon.
 */
public class FloatingActionButton extends AppCompatImageButton {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the default background, the drawn circle is the only backdrop, so no rectangular
        // button shape shows around it.
        setBackground(null);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is the smaller half-dimension, so in a 56×40 view the circle has radius 20
        // and touches the top and bottom edges.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
        super.onDraw(canvas);
    }
}
