/*
 * Shows the about screen: the app's installed version name, a background picked by the saved skin,
 * a logo that spins when tapped, and a privacy-policy link that opens a web page. onCreate wires
 * up every view and builds the single rotate animation that the click handler replays and
 * onDestroy cancels. The privacy link goes through jumpWeb, which picks its address from the
 * compile-time channel constant and hands it to the system as a view intent.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.colorful.BuildConfig;
import com.calderio.colorful.R;
import com.calderio.colorful.beans.CurrentModeBean;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 设置旋转动画
     */
    private Animation rotateAnimation;

    /**
     * 隐私条款点击事件
     */
    private void onPrivacyPolicyClicked(View v){
     // The tapped view is ignored; every privacy click leads to the same jumpWeb call.
     jumpWeb();
    }

    /**
     * Chooses the page from BuildConfig.CHANNEL by exact string match, and the first matching
     * branch wins. With the channel value shown in BuildConfig, none of the named branches match,
     * so the final default address is used.
     */
    private void jumpWeb() {
        Intent webIntent = new Intent();
        webIntent.setAction("android.intent.action.VIEW");
        String url;
        if (TextUtils.equals(BuildConfig.CHANNEL, "duoCoStrip")) {
            url = "http://www.policy-host.example/download_Mgc/111CLIENTONE/ProductOne/PrivacyPolicy/";
        } else if (TextUtils.equals(BuildConfig.CHANNEL, "daoYi")) {
            url = "http://www.policy-host.example/download_Mgc/264CLIENTTWO/ProductTwo/PrivacyPolicy/";
        } else if (TextUtils.equals(BuildConfig.CHANNEL, "revere")) {
            url = "http://www.policy-host.example/download_Custom/265CLIENTTHREE/PrivacyPolicy/";
        } else if (TextUtils.equals(BuildConfig.CHANNEL, "pixelsPlay")) {
            url = "http://www.policy-host.example/download_ProductFour/PrivacyPolicy/";
        } else if (TextUtils.equals(BuildConfig.CHANNEL, "smartled")) {
            url = "http://www.policy-host.example/download_Mgc/ProductFive/PrivacyPolicy";
        } else {
            url = "http://app-host.example/download/PrivacyPolicy/";
        }

        // A VIEW action with an http Uri lets the system pick an app able to show the page.
        webIntent.setData(Uri.parse(url));
        startActivity(webIntent);
    }


    @Override
    public void onClick(View v) {
        // Tapping the logo starts the shared animation again, even if a turn is still running.
        if (v.getId() == R.id.id_iv_about_main) {
            //旋转
            v.startAnimation(rotateAnimation);
        } else if (v.getId() == R.id.id_iv_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView aboutIv = findViewById(R.id.id_iv_about_main);
        aboutIv.setOnClickListener(this);
        ImageView backIv = findViewById(R.id.id_iv_back);
        backIv.setOnClickListener(this);
        TextView tvVersion = findViewById(R.id.tv_version);
        LinearLayout id_ll_con = findViewById(R.id.id_ll_con);

        /*
         * 旋转动画1秒钟
         * Animation.RELATIVE_TO_SELF 按照自身高度或者宽带
         * 0.5  按照图片的中心点
         * 1:相对于控件自身
         * 0.5:取中点
         */
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The animation makes one full 0-to-360 degree turn about the view's centre in 1000 ms.
        rotateAnimation.setDuration(1000);
        // The bounce interpolator makes the turn overshoot and settle near its end instead of
        // moving at an even speed.
        rotateAnimation.setInterpolator(new BounceInterpolator());

        final TextView privacyPolicy = findViewById(R.id.tv_privacy_policy);
        privacyPolicy.setOnClickListener(v -> onPrivacyPolicyClicked(v));

        // Skin values 0 to 3 map to four backgrounds; any other value keeps the background set in
        // the layout.
        switch (CurrentModeBean.getSkin(this)) {
            case 0:
                id_ll_con.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                id_ll_con.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                id_ll_con.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                id_ll_con.setBackgroundResource(R.drawable.ic_boys);
                break;
            default:
                break;
        }

        // Fills the version placeholder of the string resource; the text comes from versionName()
        // and is empty when the lookup fails.
        tvVersion.setText(getString(R.string.string_about_version, versionName()));
    }

    @Override
    protected void onDestroy() {
        // The animation was created in onCreate, so it exists here; cancelling it stops any turn
        // that is still running.
        rotateAnimation.cancel();
        super.onDestroy();
    }

    /**
     * Reads this app's own package info with no extra flags. A NameNotFoundException is logged,
     * and the method then returns an empty string.
     */
    public String versionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
