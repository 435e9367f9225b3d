/*
 * Turns off swiping while paging is disabled: both touch handlers return false without reaching
 * ViewPager's handling, so the pager neither scrolls nor takes a drag away from its pages.
 */
package com.calderio.colorful.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be switched off.
 */
public class CustomViewPage extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPage(Context context) {
        super(context);
    }

    public CustomViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves each touch with the child page, so pages still get their taps
        // and drags while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
