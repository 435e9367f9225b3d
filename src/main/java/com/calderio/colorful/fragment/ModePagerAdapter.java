/*
 * Supplies pager pages, each a PickerScrollView filled from one mode group. A page's entries pair
 * the labels in modes at its position, numbered from 1, with integer commands parsed from the same
 * index of cmdList. Picker selections are forwarded to the listener with their isTouch flag. The
 * collections are held by reference, so the owner refills them and calls notifyDataSetChanged to
 * rebuild every page.
 */
package com.calderio.colorful.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.PickersBean;
import com.calderio.colorful.views.PickerScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * description: 灯光控制-模式-ViewPage Adapter
 */
public class ModePagerAdapter extends PagerAdapter {
    private HashMap<Integer, String[]> modes;
    /**
     * Same order as the modes keys; each array must be at least as long as that group's label
     * array.
     */
    private List<String[]> cmdList;
    private WheelViewOnItemSelectedListener listener;

    /**
     * isTouch is passed through unchanged from the picker; ModeFragment sends a command only when it
     * is true.
     */
    interface WheelViewOnItemSelectedListener {
        void onItemSelected(PickersBean data, boolean isTouch);
    }

    public ModePagerAdapter(HashMap<Integer, String[]> modes, List<String[]> cmdList, WheelViewOnItemSelectedListener listener) {
        this.modes = modes;
        this.cmdList = cmdList;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Page count follows modes, so cmdList needs at least as many entries.
        return modes.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-instantiate every page on
        // notifyDataSetChanged, so refreshed data is shown.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent, then attached to the container explicitly below.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_common_fragment_mode_list, null);
        PickerScrollView pickerScrollView = view.findViewById(R.id.psv);
        if (position < modes.size()) {
            String[] modesStrArrays = modes.get(position);
            String[] modesCMDArrays = cmdList.get(position);
            List<PickersBean> pickersBeans = new ArrayList<>();
            if (modesStrArrays != null) {
                List<String> asList = Arrays.asList(modesStrArrays);
                for (int i = 0; i < asList.size(); i++) {
                    // Display text is the 1-based index plus the label, e.g. label "X" at index 0
                    // shows "1 X"; a command string that is not an integer throws
                    // NumberFormatException.
                    String showString = (i + 1) + " " + asList.get(i);
                    pickersBeans.add(new PickersBean(showString, Integer.parseInt(modesCMDArrays[i])));
                }
                pickerScrollView.setData(pickersBeans);
                // The first entry starts selected on every newly built page.
                pickerScrollView.setSelected(0);
            }
            // The listener is registered even when the group has no labels.
            pickerScrollView.setOnSelectListener((data, isTouch, pickerPosition) -> notifyItemSelected(data, isTouch, pickerPosition));
        }
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Drops the picker's own position and forwards only the item and isTouch; with no listener
     * set, selections are ignored.
     */
    private void notifyItemSelected(PickersBean data, boolean isTouch, int position) {
        if (listener != null) {
            listener.onItemSelected(data, isTouch);
        }
    }
}
