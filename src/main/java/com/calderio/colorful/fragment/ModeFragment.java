/*
 * Shows LED mode groups as tabs over a paging wheel picker, with seek bars and minus/plus controls
 * for speed and brightness, and sends each change over Bluetooth to the currently selected
 * connected device addresses. initData fills three collections from resources: tab titles,
 * per-group display labels and per-group command values. The adapter holds these same collections,
 * so initData clears and refills them in place and then notifies the adapter. When the selected
 * devices lack the built-in scene, the last group is dropped from all three. initData runs again
 * each time the fragment is shown. A picker selection comes back through onPickerSelected and is
 * sent as a mode command, or as a scene command when page 8 is current.
 */
package com.calderio.colorful.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.PickersBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.utils.Utils;
import com.calderio.colorful.views.CustomViewPage;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 模式
 */
public class ModeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    // 控件
    private SeekBar brightnessSeekBar, speedSeekBar;
    private CustomViewPage viewPage;
    private TextView brightnessText, speedText, tvReduce, tvAdd;
    private ImageView ivTabLeft, ivTabRight, ivReduce, ivAdd;
    private TabLayout tabLayout;

    // 变量
    private ModePagerAdapter adapter;
    /**
     * Tab titles in group order; index i lines up with key i in modes and element i in
     * modesCMDArrays.
     */
    private List<String> tabTitles = new ArrayList<>();

    /**
     * Keyed by tab position, holding that group's display labels; the same instance is handed to
     * the adapter, so it must be mutated in place rather than replaced.
     */
    private HashMap<Integer, String[]> modes = new HashMap<>();
    /**
     * Per-group command values, element-for-element parallel with the labels stored in modes for
     * the same position.
     */
    private List<String[]> modesCMDArrays = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a LinearLayout, otherwise a ClassCastException
        // is thrown here.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_mode, container, false);
        speedSeekBar = view.findViewById(R.id.id_sb_mode_change_speed);
        brightnessSeekBar = view.findViewById(R.id.id_sb_brightness_change);
        viewPage = view.findViewById(R.id.id_vp_fragment);

        ivTabLeft = view.findViewById(R.id.id_iv_left_arrow);
        ivTabRight = view.findViewById(R.id.id_iv_right_arrow);
        tabLayout = view.findViewById(R.id.id_tab_layout_mode_group);

        brightnessText = view.findViewById(R.id.id_tv_brightness);
        speedText = view.findViewById(R.id.id_tv_speed);
        // Labels start from the bars' initial progress, because the change listener that keeps
        // them current is only attached at the end of this method.
        brightnessText.setText(getString(R.string.string_mode_bright, brightnessSeekBar.getProgress()));
        speedText.setText(getString(R.string.string_mode_speed, speedSeekBar.getProgress()));
        tvReduce = view.findViewById(R.id.id_tv_reduce);
        tvAdd = view.findViewById(R.id.id_tv_add);
        ivReduce = view.findViewById(R.id.id_iv_reduce);
        ivAdd = view.findViewById(R.id.id_iv_add);

        // Starting state assumes the tab strip is at its left edge: left arrow hidden, right arrow
        // shown.
        showTabArrow(false, true);

        // 初始化数据
        initData();

        // 初始化控件事件监听
        initListener();

        // Created after initData, so the first initData call finds adapter null and skips the
        // notify.
        adapter = new ModePagerAdapter(modes, modesCMDArrays, this::onPickerSelected);
        // Because the strip is linked before the adapter is set, the TabLayout repopulates its
        // tabs from the adapter; the adapter gives no page titles, so the loop below writes each
        // title onto its tab.
        tabLayout.setupWithViewPager(viewPage, false);
        viewPage.setAdapter(adapter);
        viewPage.setPagingEnabled(true);
        // Keeps one page on each side of the current page alive.
        viewPage.setOffscreenPageLimit(1);
        for (String name : tabTitles) {
            int position = tabTitles.indexOf(name);
            // indexOf returns the first match, so a repeated title resolves to its first position.
            tabLayout.getTabAt(position).setText(name);
        }
        speedSeekBar.setOnSeekBarChangeListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rebuilding on show lets the tab set follow the current device selection, which decides
        // whether the built-in scene group is present.
        if (!hidden) {
            initData();
        }
    }

    /**
     * 滑块移动时
     *
     * @param seekBar  滑块
     * @param progress 进度值
     * @param fromUser 事件
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // One listener serves both bars, so the bar is identified by view id; this also runs for
        // programmatic setProgress calls from the minus/plus handlers, keeping the text in step.
        if (seekBar.getId() == R.id.id_sb_mode_change_speed) {
            speedText.setText(getString(R.string.string_mode_speed, progress));
        } else if (seekBar.getId() == R.id.id_sb_brightness_change) {
            brightnessText.setText(getString(R.string.string_mode_bright, progress));
        }
    }

    /**
     * 触碰到滑块时
     *
     * @param seekBar 滑块
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 离开滑块时
     *
     * @param seekBar 滑块
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 发送操作
        int progress = seekBar.getProgress();
        // Sending only on release means a drag produces one command for its final value instead of
        // one per step.
        if (seekBar.getId() == R.id.id_sb_mode_change_speed) {
            BluetoothUtil.getInstance().sendModeChangeSpeed(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        } else if (seekBar.getId() == R.id.id_sb_brightness_change) {
            BluetoothUtil.getInstance().sendBrightnessChange(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    /**
     * 减速度
     *
     * @param v 点击的控件
     */
    private void decreaseSpeed(View v) {
        int progress = speedSeekBar.getProgress();
        // The floor is 0; at 0 nothing changes and nothing is sent. setProgress updates the label
        // through onProgressChanged but does not fire onStopTrackingTouch, so the send is done
        // here explicitly.
        if (progress > 0) {
            speedSeekBar.setProgress(--progress);
            BluetoothUtil.getInstance().sendModeChangeSpeed(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    /**
     * 加速度
     *
     * @param v 点击的控件
     */
    private void increaseSpeed(View v) {
        int progress = speedSeekBar.getProgress();
        // The cap of 100 is checked here independently of the bar's own max; at 100 a tap does
        // nothing.
        if (progress < 100) {
            speedSeekBar.setProgress(++progress);
            BluetoothUtil.getInstance().sendModeChangeSpeed(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    private void decreaseBrightness(View view) {
        int progress = brightnessSeekBar.getProgress();
        if (progress > 0) {
            brightnessSeekBar.setProgress(--progress);
            BluetoothUtil.getInstance().sendBrightnessChange(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    private void increaseBrightness(View view) {
        int progress = brightnessSeekBar.getProgress();
        if (progress < 100) {
            brightnessSeekBar.setProgress(++progress);
            BluetoothUtil.getInstance().sendBrightnessChange(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), progress, true);
        }
    }

    private void updateTabArrows() {
        // The TabLayout's first child is its scrolling tab strip. End reached (within 10 px) shows
        // only the left arrow, e.g. strip 1000, scrollX 595, width 400: 1000 <= 1005. Otherwise
        // the left arrow shows once scrollX exceeds 10.
        if (tabLayout.getChildAt(0).getMeasuredWidth() <= tabLayout.getScrollX() + tabLayout.getWidth() + 10) {
            showTabArrow(true, false);
        } else {
            showTabArrow(tabLayout.getScrollX() > 10, true);
        }
    }

    /**
     * initData
     */
    private void initData() {
        // Group names become the tab titles; their order defines every group index below.
        String[] stringArrays = Utils.getArrays(R.array.modes_groups);

        // Cleared rather than reassigned so the adapter's references stay valid.
        tabTitles.clear();
        modes.clear();
        modesCMDArrays.clear();

        // 选项卡项目
        tabTitles.addAll(Arrays.asList(stringArrays));
        // Nine command arrays for groups 0 to 8; group 8 is the built-in scene.
        String[] modesGroup0CMDArrays = Utils.getArrays(R.array.modes_group0_command);
        String[] modesGroup1CMDArrays = Utils.getArrays(R.array.modes_group1_command);
        String[] modesGroup2CMDArrays = Utils.getArrays(R.array.modes_group2_command);
        String[] modesGroup3CMDArrays = Utils.getArrays(R.array.modes_group3_command);
        String[] modesGroup4CMDArrays = Utils.getArrays(R.array.modes_group4_command);
        String[] modesGroup5CMDArrays = Utils.getArrays(R.array.modes_group5_command);
        String[] modesGroup6CMDArrays = Utils.getArrays(R.array.modes_group6_command);
        String[] modesGroup7CMDArrays = Utils.getArrays(R.array.modes_group7_command);
        String[] modesGroup8CMDArrays = Utils.getArrays(R.array.modes_group8_command);
        modesCMDArrays.add(modesGroup0CMDArrays);
        modesCMDArrays.add(modesGroup1CMDArrays);
        modesCMDArrays.add(modesGroup2CMDArrays);
        modesCMDArrays.add(modesGroup3CMDArrays);
        modesCMDArrays.add(modesGroup4CMDArrays);
        modesCMDArrays.add(modesGroup5CMDArrays);
        modesCMDArrays.add(modesGroup6CMDArrays);
        modesCMDArrays.add(modesGroup7CMDArrays);
        modesCMDArrays.add(modesGroup8CMDArrays);

        // LED模式数据map
        List<Integer> modesArrayIDs = new ArrayList<>();
        // Label resources in the same group order as the command arrays.
        modesArrayIDs.add(R.array.modes_group0);
        modesArrayIDs.add(R.array.modes_group1);
        modesArrayIDs.add(R.array.modes_group2);
        modesArrayIDs.add(R.array.modes_group3);
        modesArrayIDs.add(R.array.modes_group4);
        modesArrayIDs.add(R.array.modes_group5);
        modesArrayIDs.add(R.array.modes_group6);
        modesArrayIDs.add(R.array.modes_group7);
        modesArrayIDs.add(R.array.modes_group8);

        // Hidden removes the last entry from all three lists together, leaving groups 0 to 7
        // aligned.
        if (isBuiltInSceneHidden()) {
            tabTitles.remove(tabTitles.size() - 1);
            modesArrayIDs.remove(modesArrayIDs.size() - 1);
            modesCMDArrays.remove(modesCMDArrays.size() - 1);
        }
        for (String name : tabTitles) {
            int position = tabTitles.indexOf(name);
            // Each position gets labels from the resource at the same index, so tabTitles must not
            // be longer than modesArrayIDs.
            modes.put(position, Utils.getArrays(modesArrayIDs.get(position)));
        }

        // 适配器数据重置
        if (adapter != null) {
            // With getItemPosition returning POSITION_NONE, every page is rebuilt from the
            // refilled data.
            adapter.notifyDataSetChanged();
        }
        // index=8 : 内置场景   通过 isContainsBuiltInScene())判断是否显示内置场景
        updateTabs();
    }

    /**
     * 初始化控件事件监听
     */
    private void initListener() {
        tvReduce.setOnClickListener(this::decreaseSpeed);
        tvAdd.setOnClickListener(this::increaseSpeed);
        ivReduce.setOnClickListener(this::decreaseBrightness);
        ivAdd.setOnClickListener(this::increaseBrightness);

        // The scroll-changed listener is tree-wide, so any scroll in the hierarchy triggers a
        // recheck of the arrows.
        tabLayout.getViewTreeObserver().addOnScrollChangedListener(this::updateTabArrows);
    }

    /**
     * 选中的设备是否不支持内置场景
     *
     * @return true：隐藏内置场景，false: 显示内置场景
     */
    private boolean isBuiltInSceneHidden() {
        // True means the selected devices do NOT support the built-in scene and its tab is hidden.
        return !ListUtil.isContainsBuiltInScene(CommonControl.getInstance().getSelectConnectedDeviceNameList());
    }

    /**
     * 滚轮选中结果监听
     *
     * @param data {@link PickersBean} 数据
     * @param isTouch true 时发送指令
     */
    private void onPickerSelected(PickersBean data, boolean isTouch) {
        // Sends only when the picker reports isTouch true.
        if (isTouch) {
            // 调用发送指令方法 sendCMD()
            this.sendCMD(data);
        }
    }

    /**
     * 发送指令
     *
     * @param data {@link PickersBean} 指令数据
     */
    private void sendCMD(PickersBean data) {
        // 发送指令 data.getShowId() 指令
        if (viewPage.getCurrentItem() != 8) {
            // Page 8 exists only when the built-in scene group is kept; without it the last page
            // is 7 and every selection goes out as a mode command.
            BluetoothUtil.getInstance().sendMode(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), data.getShowId(), true);
        } else {
            BluetoothUtil.getInstance().sendSence(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), data.getShowId(), true);
        }
    }

    private void showTabArrow(boolean scrolled, boolean unScrolled) {
        // scrolled alone gives left only; any call with scrolled false gives right only; both true
        // gives both arrows.
        if (scrolled && !unScrolled) {
            ivTabLeft.setVisibility(View.VISIBLE);
            ivTabRight.setVisibility(View.INVISIBLE);
        } else if (!scrolled && unScrolled
                || !scrolled) {
            ivTabLeft.setVisibility(View.INVISIBLE);
            ivTabRight.setVisibility(View.VISIBLE);
        } else {
            ivTabLeft.setVisibility(View.VISIBLE);
            ivTabRight.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabs() {
        // All tabs are removed first so no stale tab survives when the group count changes from
        // nine to eight.
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab newTab = tabLayout.newTab();
            newTab.setText(tabTitles.get(i));
            tabLayout.addTab(newTab);
        }
    }
}
