/*
 * Shows a dialog for picking a PIN sequence from a PickerScrollView and reports the choice through
 * PinSequenceDialogSelectListener when OK is tapped. getInstance stores the starting index and
 * sequence in the arguments, and onCreate reads them back and records the screen width.
 * onCreateView preselects the index and sets a background that depends on the skin, and onResume
 * sizes the window to 83% of the recorded width. Each picker selection overwrites index and
 * sequence, so the listener receives the last selection, or the starting values if the picker was
 * never moved.
 */
package com.calderio.colorful.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.PickersBean;
import com.calderio.colorful.views.PickerScrollView;

/**
 * 滚动选择PIN序列
 */

public class PinSequenceDialogFragment extends DialogFragment implements View.OnClickListener, PickerScrollView.onSelectListener {
    /**
     * Pixel width of the default display, read in onCreate; it stays 0 if no activity was attached
     * at that point.
     */
    private int screenWidth;
    /**
     * The picker's shown id for the current selection; it is passed to the listener together with
     * index.
     */
    private int sequence;
    private int index;

    private PinSequenceDialogSelectListener listener;

    /**
     * orderId is stored under the "sequence" key, so it becomes the initial sequence value.
     */
    public static PinSequenceDialogFragment getInstance(int index,int orderId){
        PinSequenceDialogFragment pinSequenceDialogFragment = new PinSequenceDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index",index);
        bundle.putInt("sequence",orderId);
        pinSequenceDialogFragment.setArguments(bundle);
        return pinSequenceDialogFragment;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, and the listener is then notified only if one has been
        // set.
        if(v.getId() == R.id.id_tv_mode_set_ok){
            dismiss();
            if(null != listener){
                listener.select(index,sequence);
            }
        }
    }

    public interface PinSequenceDialogSelectListener{
        void select(int index,int sequence);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(null != bundle){
            sequence = bundle.getInt("sequence");
            index = bundle.getInt("index");
        }
        //得到当前屏幕的像素尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = null;
        if(null != getActivity()) {
            windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            // The dialog style is applied only in this branch, together with the width
            // measurement.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.rgb_ajust_dialog_fragment);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_pin_sequence_list,container,false);
        PickerScrollView pickerScrollView = relativeLayout.findViewById(R.id.id_pickerScrollView_pin_sequence);
        ImageView imageView = relativeLayout.findViewById(R.id.id_iv_bg);
        pickerScrollView.setOnSelectListener(this);
        // Opens the picker on the index passed to getInstance.
        pickerScrollView.setSelected(index,true);
        TextView ok = relativeLayout.findViewById(R.id.id_tv_mode_set_ok);

        if(null != getContext()) {
            int skin = CurrentModeBean.getSkin(getContext());
            // Skin values 0 to 3 each select a background, and any other value keeps the image
            // from the layout.
            switch (skin) {
                case 0:
                    imageView.setImageResource(R.drawable.ic_bg);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.ic_bright);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.ic_girl);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.ic_boys);
                    break;
            }
        }
        ok.setOnClickListener(this);
        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        //根据屏幕调整dialog大小
        if(getDialog() != null && getDialog().getWindow() != null) {
            float ratio = 0.83f;
            // Sized here because the dialog window exists by this point. For example, a screen
            // 1080 pixels wide gives 1080 × 0.83 = 896.4, truncated to a width of 896 pixels.
            getDialog().getWindow().setLayout((int) (screenWidth * ratio), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onSelect(PickersBean pickersBean, boolean isTouch, int mPosition) {
        // A null bean keeps the previous selection.
        if(null != pickersBean){
            index = pickersBean.getIndex();
            sequence = pickersBean.getShowId();
        }

    }

    /**
     * The listener is a plain field and is not saved in the arguments, so it has to be set again
     * on any new instance.
     */
    public void setPinSequenceDialogSelectListener(PinSequenceDialogSelectListener listener) {
        this.listener = listener;
    }
}
