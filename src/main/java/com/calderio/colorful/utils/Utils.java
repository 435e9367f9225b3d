/*
 * Reads string arrays, the screen height and the physical screen size through the application's
 * context, and makes random fully saturated colors.
 */
package com.calderio.colorful.utils;

import android.graphics.Color;
import android.util.DisplayMetrics;

import com.calderio.colorful.SmartLedApplication;

import java.util.Random;

/**
 * Small helpers over the app's resources and the screen.
 */
public class Utils {

    private static final Random random = new Random();

    public static String[] getArrays(int arrayId) {
        return SmartLedApplication.getContextObject().getResources().getStringArray(arrayId);
    }

    public static int getPhoneHeight() {
        return SmartLedApplication.getContextObject().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 屏幕小于4.5英寸视为小屏手机
     */
    public static boolean isSmallPhone() {
        DisplayMetrics dm = SmartLedApplication.getContextObject().getResources().getDisplayMetrics();
        // The diagonal in inches comes from pixels divided by dots per inch on each axis. For
        // example, 1080×1920 at 400 dpi gives hypot(2.7, 4.8) ≈ 5.5, so that phone is not small.
        double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        return inches < 4.5;
    }

    /**
     * @return 随音乐变化的颜色：任意色相的纯色
     */
    public static int getMusicSingleColor() {
        // The hue is a whole degree from 0 to 359, and saturation and value of 1 make the color
        // fully bright.
        return Color.HSVToColor(new float[]{random.nextInt(360), 1f, 1f});
    }
}
