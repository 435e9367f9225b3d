/*
 * Shows a dialog where the user sets a red, green and blue value, each with a seek bar and
 * one-step minus and plus buttons, and previews the mixed colour. The three int fields hold the
 * current channel values. They are changed only inside onProgressChanged or by the button clamps,
 * so dragging a bar and tapping a button go through the same path that updates labels and the
 * swatch. Closing through OK hands the values to the exit listener via onOK. Closing through
 * Cancel, or dismissing the dialog any other way, reports onCancel once.
 */
package com.calderio.colorful.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;

public class RGBAdjustDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private Button bOK;
    private Button bCancel;
    private SeekBar rPercentSeekBar;
    private SeekBar gPercentSeekBar;
    private SeekBar bPercentSeekBar;
    private View colorIndicatorView;
    private View rMinusButton;
    private View gMinusButton;
    private View bMinusButton;
    private View rPlusButton;
    private View gPlusButton;
    private View bPlusButton;
    private TextView rPercentText;
    private TextView gPercentText;
    private TextView bPercentText;
    private TextView rText;
    private TextView gText;
    private TextView bText;
    private ImageView ivBg;
    /**
     * Current channel values, seeded from the "r", "g" and "b" arguments and overwritten on every
     * bar change.
     */
    private int red, green, blue;
    private int screenWidth;
    /**
     * Set by the OK and Cancel handlers just before dismiss(), so onDismiss can tell a button
     * close from a back press or outside tap and avoid a second onCancel.
     */
    private boolean buttonDismiss;

    private OnExitListener onExitListener;

    public RGBAdjustDialogFragment() {
    }

    /**
     * Stores the starting channels as arguments rather than fields, so onCreate can read them back
     * after the framework recreates the fragment.
     */
    public static RGBAdjustDialogFragment newInstance(int r, int g, int b) {
        RGBAdjustDialogFragment fragment = new RGBAdjustDialogFragment();
        Bundle args = new Bundle();
        args.putInt("r", r);
        args.putInt("g", g);
        args.putInt("b", b);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Channel buttons move the value by one and push it into the bar. The bar's listener then
        // does the real update, so these cases never touch labels or colours directly.
        switch (v.getId()) {
            case R.id.id_cb_ok:
                buttonDismiss = true;
                dismiss();
                if (onExitListener != null)
                    onExitListener.onOK(red, green, blue);
                break;
            case R.id.id_cb_cancel:
                buttonDismiss = true;
                dismiss();
                if (onExitListener != null)
                    onExitListener.onCancel();
                break;
            case R.id.id_fl_r_minus:
                // At 0, the decrement gives -1, which is clamped back to 0, and the method returns
                // without calling setProgress, so nothing redraws.
                red--;
                if (red < 0) {
                    red = 0;
                    return;
                }
                rPercentSeekBar.setProgress(red);
                break;
            case R.id.id_fl_g_minus:
                green--;
                if (green < 0) {
                    green = 0;
                    return;
                }
                gPercentSeekBar.setProgress(green);
                break;
            case R.id.id_fl_b_minus:
                blue--;
                if (blue < 0) {
                    blue = 0;
                    return;
                }
                bPercentSeekBar.setProgress(blue);
                break;
            case R.id.id_fl_r_plus:
                red++;
                // The upper bound is the bar's own max, not a fixed number. If the layout changes
                // the range, these clamps follow it.
                if (red > rPercentSeekBar.getMax()) {
                    red = rPercentSeekBar.getMax();
                    return;
                }
                rPercentSeekBar.setProgress(red);
                break;
            case R.id.id_fl_g_plus:
                green++;
                if (green > gPercentSeekBar.getMax()) {
                    green = gPercentSeekBar.getMax();
                    return;
                }
                gPercentSeekBar.setProgress(green);
                break;
            case R.id.id_fl_b_plus:
                blue++;
                if (blue > bPercentSeekBar.getMax()) {
                    blue = bPercentSeekBar.getMax();
                    return;
                }
                bPercentSeekBar.setProgress(blue);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, all three channels keep their default of 0.
            red = arguments.getInt("r");
            green = arguments.getInt("g");
            blue = arguments.getInt("b");
        }
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Screen width is captured once here and used in onResume to size the dialog window.
        screenWidth = dm.widthPixels;
        // setStyle has to run before the dialog is created, which is why it is called in onCreate
        // and not in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.rgb_ajust_dialog_fragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rgb_adjust, container, false);
        bOK = rootView.findViewById(R.id.id_cb_ok);
        bCancel = rootView.findViewById(R.id.id_cb_cancel);
        bOK.setOnClickListener(this);
        bCancel.setOnClickListener(this);

        rPercentSeekBar = rootView.findViewById(R.id.id_sb_r_change);
        gPercentSeekBar = rootView.findViewById(R.id.id_sb_g_change);
        bPercentSeekBar = rootView.findViewById(R.id.id_sb_b_change);
        ivBg = rootView.findViewById(R.id.id_iv_bg);

        // Listeners are attached before the initial setProgress calls below, so those calls reach
        // onProgressChanged. A value equal to the bar's current progress does not fire that
        // callback.
        rPercentSeekBar.setOnSeekBarChangeListener(this);
        gPercentSeekBar.setOnSeekBarChangeListener(this);
        bPercentSeekBar.setOnSeekBarChangeListener(this);

        rPercentText = rootView.findViewById(R.id.id_tv_r_percent);
        gPercentText = rootView.findViewById(R.id.id_tv_g_percent);
        bPercentText = rootView.findViewById(R.id.id_tv_b_percent);

        rText = rootView.findViewById(R.id.id_tv_r_text);
        gText = rootView.findViewById(R.id.id_tv_g_text);
        bText = rootView.findViewById(R.id.id_tv_b_text);

        rMinusButton = rootView.findViewById(R.id.id_fl_r_minus);
        gMinusButton = rootView.findViewById(R.id.id_fl_g_minus);
        bMinusButton = rootView.findViewById(R.id.id_fl_b_minus);

        rPlusButton = rootView.findViewById(R.id.id_fl_r_plus);
        gPlusButton = rootView.findViewById(R.id.id_fl_g_plus);
        bPlusButton = rootView.findViewById(R.id.id_fl_b_plus);
        rMinusButton.setOnClickListener(this);
        gMinusButton.setOnClickListener(this);
        bMinusButton.setOnClickListener(this);
        rPlusButton.setOnClickListener(this);
        gPlusButton.setOnClickListener(this);
        bPlusButton.setOnClickListener(this);


        colorIndicatorView = rootView.findViewById(R.id.id_v_color_indicator);

        // setProgress may clamp an out-of-range argument to the bar's range. onProgressChanged
        // then stores the clamped value back into the field.
        rPercentSeekBar.setProgress(red);
        gPercentSeekBar.setProgress(green);
        bPercentSeekBar.setProgress(blue);
        // Skin values 0 to 3 pick a background image. Any other value leaves whatever image the
        // layout defines.
        switch (CurrentModeBean.getSkin(getActivity())) {
            case 0:
                ivBg.setImageResource(R.drawable.ic_bg);
                break;
            case 1:
                ivBg.setImageResource(R.drawable.ic_bright);
                break;
            case 2:
                ivBg.setImageResource(R.drawable.ic_girl);
                break;
            case 3:
                ivBg.setImageResource(R.drawable.ic_boys);
                break;
            default:
                break;
        }
        return rootView;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss not started by OK or Cancel counts as a cancel. After a button dismiss, the
        // flag is reset so a later dismissal of the same instance is judged afresh.
        if(!buttonDismiss){
            if (onExitListener != null) {
                onExitListener.onCancel();
            }
        }else{
            buttonDismiss = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int color;
        if (seekBar == rPercentSeekBar) {
            red = progress;
            rPercentText.setText(progress + "");
            color = Color.argb(0xFF, red, 0, 0);
            rPercentText.setTextColor(color);
            rText.setTextColor(color);
        } else if (seekBar == gPercentSeekBar) {
            green = progress;
            gPercentText.setText(progress + "");
            color = Color.argb(0xFF, 0, green, 0);
            gPercentText.setTextColor(color);
            gText.setTextColor(color);
        } else if (seekBar == bPercentSeekBar) {
            blue = progress;
            bPercentText.setText(progress + "");
            color = Color.argb(0xFF, 0, 0, blue);
            bPercentText.setTextColor(color);
            bText.setTextColor(color);
        }
        colorIndicatorView.setBackgroundColor(Color.argb(0xFF, red, green, blue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog width is 96% of the screen width, truncated: a 1080-pixel screen gives 1036.
        // The height wraps the content. This runs on every resume because the window exists only
        // after the dialog is shown.
        getDialog().getWindow().setLayout((int) (screenWidth * 0.96f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnExitListener(OnExitListener onExitListener) {
        this.onExitListener = onExitListener;
    }

    /**
     * onOK receives the values held when OK was tapped. onCancel fires for both the Cancel button
     * and any other dismissal.
     */
    interface OnExitListener {
        void onOK(int r, int g, int b);

        void onCancel();
    }
}
