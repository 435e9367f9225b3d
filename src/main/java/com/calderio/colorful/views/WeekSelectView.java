/*
 * Builds seven equally wide, round-bordered day labels in a horizontal row and keeps a 7-bit mask
 * of which days are on. Each label's tag is its bit index. A click flips that bit, redraws every
 * label from the mask in updateDays and passes the whole mask to the callback. setWeekSelectStatus
 * loads a mask without a callback, so only clicks are reported.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.colorful.R;

/**
 * 星期选择: a row of seven day toggles, Sunday first. The selection is a mask with bit 0 =
 * Sunday … bit 6 = Saturday; a tap toggles one day and reports the new mask.
 */
public class WeekSelectView extends LinearLayout implements View.OnClickListener {
    private static final int COLOR_SELECTED = Color.parseColor("#FFC107");
    private static final int COLOR_TEXT_SELECTED = Color.parseColor("#263238");
    private static final int COLOR_TEXT_NORMAL = Color.parseColor("#B0BEC5");

    private final TextView[] dayViews = new TextView[7];
    /**
     * Bit i set means dayViews[i] is selected; for example 0x21 (bits 0 and 5) is Sunday and
     * Friday.
     */
    private int weekSelectStatus;
    private WeekSelectCallback weekSelectCallback;

    public interface WeekSelectCallback {
        void onWeekSelectChange(View v, int data);
    }

    public WeekSelectView(Context context) {
        this(context, null);
    }

    public WeekSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The array needs at least seven entries, one per label in mask order, or letters[i]
        // throws.
        String[] letters = getResources().getStringArray(R.array.week_day_letters);
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < dayViews.length; i++) {
            TextView day = new TextView(context);
            day.setText(letters[i]);
            day.setGravity(Gravity.CENTER);
            day.setTag(i);
            day.setOnClickListener(this);
            // Width 0 with weight 1 splits the row's width equally among the seven labels.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.setMargins(margin, margin, margin, margin);
            addView(day, params);
            dayViews[i] = day;
        }
        updateDays();
    }

    public void setWeekSelectCallback(WeekSelectCallback weekSelectCallback) {
        this.weekSelectCallback = weekSelectCallback;
    }

    /**
     * Shows the given mask without calling back; bits above 6 (the device's on flag) are ignored.
     */
    public void setWeekSelectStatus(int status) {
        // Masking with 0x7f keeps bits 0 to 6, so 0x85 becomes 0x05, which is Sunday and Tuesday.
        weekSelectStatus = status & 0x7f;
        updateDays();
    }

    @Override
    public void onClick(View v) {
        // XOR flips only the tapped day: with the mask 0x05, tapping Tuesday (tag 2) gives 0x01.
        weekSelectStatus ^= 1 << (int) v.getTag();
        updateDays();
        if (weekSelectCallback != null) {
            weekSelectCallback.onWeekSelectChange(this, weekSelectStatus);
        }
    }

    private void updateDays() {
        for (int i = 0; i < dayViews.length; i++) {
            boolean selected = (weekSelectStatus & (1 << i)) != 0;
            // Each label gets a new drawable on every update because its fill and stroke depend on
            // that label's own state; the large corner radius rounds its ends.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(100);
            background.setColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
            background.setStroke(2, selected ? COLOR_SELECTED : COLOR_TEXT_NORMAL);
            dayViews[i].setBackground(background);
            dayViews[i].setTextColor(selected ? COLOR_TEXT_SELECTED : COLOR_TEXT_NORMAL);
            // Mirrors the mask into the view's selected state, which state-based drawables and
            // colours can read.
            dayViews[i].setSelected(selected);
        }
    }
}
