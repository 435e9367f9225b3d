/*
 * Serves a fixed list of prepared views as ViewPager pages. Each view is added to the pager when
 * requested and removed when destroyed, and the view itself is the page key.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.calderio.colorful.R;

import java.util.List;

/**
 * 引导页适配器: shows the given page views, page i with the picture guide_(i+1).
 */
public class GuidePageAdapter extends PagerAdapter {
    /**
     * Picture for each page position: position 0 gets guide_1, so ImageView pages can only sit at
     * positions 0 to 8.
     */
    private static final int[] GUIDE_IMAGES = {
            R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
            R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6,
            R.drawable.guide_7, R.drawable.guide_8, R.drawable.guide_9
    };

    private final List<View> viewList;
    private final Context context;

    public GuidePageAdapter(List<View> viewList, Context context) {
        this.viewList = viewList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = viewList.get(position);
        // Only ImageView pages get a picture; other views are added as they are.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(context, GUIDE_IMAGES[position]));
        }
        container.addView(view);
        // The returned view is the key that isViewFromObject compares by identity.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view stays in viewList, so the same instance is added back when the page returns.
        container.removeView((View) object);
    }
}
