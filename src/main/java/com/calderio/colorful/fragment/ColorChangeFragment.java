/*
 * Turns colour picks from the wheel, the two tile rows and the RGB dialog into Bluetooth commands
 * for the selected connected devices, as listed by CommonControl. The selected type and the custom
 * colours live in ColorSelectorAdapter statics, so wheel moves edit the selected custom tile, and
 * each change is saved through CurrentModeBean. Two custom tile positions send a level made from
 * the wheel angle instead of a colour.
 */
package com.calderio.colorful.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.ColorSelectorAdapter;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.ColorSelector;
import com.calderio.colorful.views.ColorWheelView;

/**
 * 颜色页：色环、6个默认颜色和6个自定义颜色（自定义第4个为色温CCT，第5个为白光W），
 * 以及打开RGB微调对话框的按钮。每次选择都发送给当前选中的已连接设备。
 */
public class ColorChangeFragment extends Fragment implements ColorWheelView.OnColorChangeListener,
        ColorSelector.OnColorSelectListener, View.OnClickListener {
    private ColorWheelView colorWheel;
    private ColorSelectorAdapter defaultSelector, customSelector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_change, container, false);
        colorWheel = view.findViewById(R.id.id_color_wheel);
        defaultSelector = view.findViewById(R.id.id_cs_default);
        customSelector = view.findViewById(R.id.id_cs_custom);
        // The fragment listens to the wheel, both tile rows and the adjust button.
        colorWheel.setOnColorChangeListener(this);
        defaultSelector.setOnColorSelectListener(this);
        customSelector.setOnColorSelectListener(this);
        view.findViewById(R.id.id_b_rgb_adjust).setOnClickListener(this);
        return view;
    }

    /**
     * 色环触摸：发送颜色；选中的是自定义颜色时保存到当前色块，第4、5个色块改为按角度发送色温、白光
     */
    @Override
    public void onColorChange(int color, double degree, Point point) {
        // The static selected type decides whether wheel moves also edit the custom tile or only
        // send.
        if (ColorSelectorAdapter.getSelectColorType() == ColorSelectorAdapter.COLOR_CUSTOMIZED) {
            customSelector.setSelectColor(color, degree, point);
            saveCustomColor(customSelector.getSelect(), color);
            // For the level tiles the colour is still stored and saved, but only the level is
            // sent.
            if (sendLevel(customSelector.getSelect(), degree)) return;
        }
        sendColor(color);
    }

    /**
     * 点击色块：发送该色块的颜色（自定义第4、5个按保存的角度发送色温、白光）
     */
    @Override
    public void onColorSelect(ColorSelector selector, int index) {
        // Both rows are ColorSelectorAdapter views, so each row reports its own type.
        int type = ((ColorSelectorAdapter) selector).getColorType();
        int color = ColorSelectorAdapter.getColor(type, index);
        // The wheel follows the tapped tile, so later wheel moves start from its colour.
        colorWheel.setColor(color);
        if (type == ColorSelectorAdapter.COLOR_CUSTOMIZED
                && sendLevel(index, customSelector.getCustomizedDegree(index))) return;
        sendColor(color);
    }

    /**
     * RGB微调：以当前选中的颜色打开对话框，确定后设置（自定义时保存）并发送新颜色
     */
    @Override
    public void onClick(View v) {
        // Type and colour are read when the dialog opens; custom is captured, so onOK acts on the
        // type chosen at that moment.
        final boolean custom = ColorSelectorAdapter.getSelectColorType() == ColorSelectorAdapter.COLOR_CUSTOMIZED;
        int color = custom ? ColorSelectorAdapter.getColor(ColorSelectorAdapter.COLOR_CUSTOMIZED, customSelector.getSelect())
                : ColorSelectorAdapter.getColor(ColorSelectorAdapter.COLOR_DEFAULT, defaultSelector.getSelect());
        RGBAdjustDialogFragment dialog = RGBAdjustDialogFragment.newInstance(Color.red(color), Color.green(color), Color.blue(color));
        dialog.setOnExitListener(new RGBAdjustDialogFragment.OnExitListener() {
            @Override
            public void onOK(int r, int g, int b) {
                int newColor = Color.rgb(r, g, b);
                if (custom) {
                    // Custom tiles are updated and saved; default tiles are only sent.
                    customSelector.setSelectColor(newColor);
                    saveCustomColor(customSelector.getSelect(), newColor);
                }
                colorWheel.setColor(newColor);
                sendColor(newColor);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getChildFragmentManager(), "rgb_adjust");
    }

    /***保存六个自定义颜色，index 处换成 color*/
    private void saveCustomColor(int index, int color) {
        // The whole list is rebuilt because saveCustomColors stores all six as one string; index
        // is then set to color so the saved entry always holds the new value.
        int[] colors = new int[6];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ColorSelectorAdapter.getColor(ColorSelectorAdapter.COLOR_CUSTOMIZED, i);
        }
        colors[index] = color;
        CurrentModeBean.saveCustomColors(getActivity(), colors);
    }

    /**
     * 自定义第4个色块发送色温，第5个发送白光，百分比取自色环角度
     *
     * @return 已发送返回true，其他色块返回false
     */
    private boolean sendLevel(int index, double degree) {
        // Takes the angle in radians as a share of a full turn: π gives round(50.0) = 50, and π/3
        // gives round(16.67) = 17.
        int percent = (int) Math.round(degree / (2 * Math.PI) * 100);
        if (index == ColorSelectorAdapter.COLOR_TEMPERATURE_INDEX) {
            BluetoothUtil.getInstance().sendColorTemperature(getActivity(),
                    CommonControl.getInstance().getSelectConnectedAddressList(), percent, true);
            return true;
        }
        if (index == ColorSelectorAdapter.SINGLE_COLOR_INDEX) {
            BluetoothUtil.getInstance().sendWhite(getActivity(),
                    CommonControl.getInstance().getSelectConnectedAddressList(), percent, true);
            return true;
        }
        // For any other tile the callers fall back to sending the colour.
        return false;
    }

    private void sendColor(int color) {
        BluetoothUtil.getInstance().sendColor(getActivity(),
                CommonControl.getInstance().getSelectConnectedAddressList(), color, true);
    }
}
