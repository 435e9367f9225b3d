package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;

/**
 * A row of bars mirrored around the middle line; each setVolume (0 to 100) enters at the right and
 * moves the older levels to the left, so the bars follow the recent volume like a wave.
 */
public class VoiceLineView extends View {
    private static final int BAR_COUNT = 32;
    private final int[] volumes = new int[BAR_COUNT];
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setVolume(int volume) {
        // The oldest level at index 0 is dropped and the rest shift one slot left.
        System.arraycopy(volumes, 1, volumes, 0, BAR_COUNT - 1);
        // Levels are clamped to 0..100, so a bar never grows past the view.
        volumes[BAR_COUNT - 1] = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = (float) getWidth() / BAR_COUNT;
        // The bar takes 60% of its slot, leaving 20% of a gap on each side.
        float barWidth = slot * 0.6f;
        float centerY = getHeight() / 2f;
        // At silence a bar is 1/25 of the height tall. Full volume (100) gives half = centerY,
        // filling the height.
        float minHalf = getHeight() / 50f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // 高度随音量变化，静音时保留一条细线
            float half = Math.max(minHalf, volumes[i] * centerY / 100);
            float left = i * slot + (slot - barWidth) / 2;
            canvas.drawRect(left, centerY - half, left + barWidth, centerY + half, barPaint);
        }
    }
}
