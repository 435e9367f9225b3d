/*
 * Decides at startup whether to show the privacy policy dialog or go straight to MainActivity. On
 * a first run, as tracked by CurrentModeBean, a non-cancelable dialog appears whose text holds a
 * clickable blue span that opens the policy page in a browser. Agreeing saves the first-enter flag
 * and enters the main screen, while exiting closes the activity. Later launches find the flag
 * saved and skip the dialog.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.utils.LanguageUtil;

public class LaunchActivity extends BaseActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private void onAgreeClick(AlertDialog dialog, View v) {
        // The flag is saved before leaving so that the dialog does not appear on the next launch.
        CurrentModeBean.saveFirstEnter(this, true);
        dialog.dismiss();
        enterMain();
    }

    private void onExitClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    private void enterMain() {
        start(this, MainActivity.class, true);
    }

    /**
     * Opens the policy address chosen below with an ACTION_VIEW intent, which lets the system pick
     * an app to show it.
     */
    private void jumpWeb() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        String url;

        // 按产品选择隐私政策地址
        if (TextUtils.equals("flexySmart", "duoCoStrip")) {
            url = "http://www.vendor.example/download/strip/PrivacyPolicy/";
        } else if (TextUtils.equals("flexySmart", "brandLed")) {
            url = "http://www.vendor.example/download/led/PrivacyPolicy/";
        } else if (TextUtils.equals("flexySmart", "brandHome")) {
            url = "http://www.vendor.example/download/custom/PrivacyPolicy/";
        } else if (TextUtils.equals("flexySmart", "pixelsPlay")) {
            url = "http://www.vendor.example/download/play/PrivacyPolicy/";
        } else if (TextUtils.equals("flexySmart", "smartled")) {
            url = "http://www.vendor.example/download/lantern/PrivacyPolicy";
        } else {
            url = "http://www.tracker.example/download/PrivacyPolicy/";
        }
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void showPrivacyPolicy() {
        View view = View.inflate(this, R.layout.privacy_policy_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.common_dialog);
        builder.setView(view);
        // The dialog is not cancelable, so back presses and taps outside cannot dismiss it; only
        // the two buttons close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView tvAgree = view.findViewById(R.id.tv_cof);
        TextView tvExit = view.findViewById(R.id.tv_exit);
        TextView tvContent = view.findViewById(R.id.tv_con);

        // By default the span runs from character 14 to the end of the message. English and
        // Japanese start it at 27, and English also ends it at 43, so English text always gets the
        // span from 27 to 43. These offsets must fall inside the translated string, or setSpan
        // throws.
        int language = LanguageUtil.getMode();
        String msg = getString(R.string.string_dialog_privacy_policy_msg);
        int start = 14;
        if (language == LanguageUtil.EN_MODE || language == LanguageUtil.JP_MODE) {
            start = 27;
        }

        int end = msg.length();
        if (language == LanguageUtil.EN_MODE) {
            end = 43;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                jumpWeb();
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorBlue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(ssb);
        // LinkMovementMethod routes taps on the text to the ClickableSpan.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        tvAgree.setOnClickListener(v -> onAgreeClick(dialog, v));

        tvExit.setOnClickListener(v -> onExitClick(dialog, v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch);
        // Returning here keeps enterMain from running until the user agrees.
        if (!CurrentModeBean.getFirstEnter(this)) {
            showPrivacyPolicy();
            return;
        }
        enterMain();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback and message on the handler, so none of them runs after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
