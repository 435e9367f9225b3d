/*
 * Shows a swipeable guide of GUIDE_IMAGE_COUNT blank ImageView pages, with a row of dots beneath
 * that marks the current page. initViewPager builds the page list and registers this activity as
 * the page listener. initPoint then creates one dot per page, so it must run second: it sizes the
 * dot array from viewList. onPageSelected recolours the dots, and the back icon finishes the
 * activity.
 */
package com.calderio.colorful.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {

    //底部小点图片
    private ImageView iv_point;
    private List<View> viewList;
    private ViewPager vp;
    //装底部小点的ImageView数组
    private ImageView[] ivPointArray;
    //装底部小点的布局
    private ViewGroup vg;
    /**
     * Sets both the number of pages and the loop bound in onPageSelected, so it has to match the
     * length of the dot array.
     */
    private static int GUIDE_IMAGE_COUNT = 9;
    private ImageView ivBack;

    private void initPoint() {
        vg = findViewById(R.id.guide_ll_point);
        ivPointArray = new ImageView[viewList.size()];
        for (int i = 0; i < viewList.size(); i++) {
            iv_point = new ImageView(this);
            // Each dot is 20 by 20 pixels with a 10 pixel margin on each side. The first dot
            // starts white because page 0 is shown first.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            //小点之间的间隔
            layoutParams.setMarginStart(10);
            layoutParams.setMarginEnd(10);
            iv_point.setLayoutParams(layoutParams);
            //将iv_point存入小点数组
            ivPointArray[i] = iv_point;
            if (i == 0) {
                iv_point.setBackgroundResource(R.drawable.guide_dot_white);
            } else {
                iv_point.setBackgroundResource(R.drawable.guide_dot_black);
            }
            vg.addView(ivPointArray[i]);
        }
    }

    private void initViewPager() {
        vp = findViewById(R.id.guide_vp);
        viewList = new ArrayList<>();
        for (int i = 0; i < GUIDE_IMAGE_COUNT; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewList.add(imageView);
        }
        vp.setAdapter(new GuidePageAdapter(viewList, this));
        // Keeps one page on each side of the current page attached.
        vp.setOffscreenPageLimit(1);
        vp.setOnPageChangeListener(this);
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.id_iv_back){
            finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Highlights the dot for page position and darkens every other dot.
     */
    @Override
    public void onPageSelected(int position) {
        // Every pass sets the current dot white and every other dot black. For example, position 2
        // of 9 leaves dot 2 white and dots 0, 1 and 3 to 8 black.
        for (int j = 0; j < GUIDE_IMAGE_COUNT; j++) {
            //改变当前背景
            ivPointArray[position].setBackgroundResource(R.drawable.guide_dot_white);
            //其他背景为无色
            if (position != j) {
                ivPointArray[j].setBackgroundResource(R.drawable.guide_dot_black);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        initViewPager();
        initPoint();
        ivBack = findViewById(R.id.id_iv_back);
        ivBack.setOnClickListener(this);
    }
}
