/*
 * Reads and writes app settings as static calls on one private SharedPreferences file, and each
 * call opens it through the given Context. Flags and numbers are stored directly. The custom
 * colour and angle lists are joined into one comma-separated string and split again on reading.
 */
package com.calderio.colorful.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.calderio.colorful.constants.Global;

/**
 * The app's saved settings, kept in the Global.SharedPreferencesKey preferences.
 */
public class CurrentModeBean {
    private static final String CURRENT_MODE = "current_mode";
    private static final String SEPARATOR = ",";

    /**
     * Set when the Bluetooth permission was denied in this run.
     */
    public static boolean isFirstDenyPermission;

    /**
     * Every getter and saver goes through here, so all of them share the same file and mode.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(Global.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    public static boolean getFirstEnter(Context context) {
        return sp(context).getBoolean(Global.FIRST_ENTER, false);
    }

    public static void saveFirstEnter(Context context, boolean firstEnter) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        sp(context).edit().putBoolean(Global.FIRST_ENTER, firstEnter).apply();
    }

    /**
     * @return whether the permission banner was shown after a denial
     */
    public static boolean getBulletin(Context context) {
        return sp(context).getBoolean(Global.FIST_BULLETIN, false);
    }

    public static void saveBulletin(Context context, boolean bulletin) {
        sp(context).edit().putBoolean(Global.FIST_BULLETIN, bulletin).apply();
    }

    public static boolean getAutoConnect(Context context) {
        // Auto-connect defaults to on; the other flags and numbers default to false or 0.
        return sp(context).getBoolean(Global.IS_AUTO_CONNECT, true);
    }

    public static void saveAutoConnect(Context context, boolean autoConnect) {
        sp(context).edit().putBoolean(Global.IS_AUTO_CONNECT, autoConnect).apply();
    }

    public static int getSkin(Context context) {
        return sp(context).getInt(Global.SKIN, 0);
    }

    public static void saveSkin(Context context, int skin) {
        sp(context).edit().putInt(Global.SKIN, skin).apply();
    }

    public static int getSavedMode(Context context) {
        return sp(context).getInt(CURRENT_MODE, 0);
    }

    public static void saveCurrentMode(Context context, int mode) {
        sp(context).edit().putInt(CURRENT_MODE, mode).apply();
    }

    /**
     * @return 保存的自定义颜色，未保存时为defaultColors
     */
    public static int[] getCustomColors(Context context, int[] defaultColors) {
        // Empty when nothing was saved, and also when an empty array was saved, since that writes
        // an empty string.
        String stored = sp(context).getString(Global.CUSTOM_COLOR_LIST, "");
        if (stored.isEmpty()) {
            // Returns the caller's own array, not a copy.
            return defaultColors;
        }
        // Each value is written with a trailing comma, and String.split drops trailing empty
        // items, so "-65536,-16711936," gives two colours.
        String[] items = stored.split(SEPARATOR);
        int[] colors = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            colors[i] = Integer.parseInt(items[i]);
        }
        return colors;
    }

    public static void saveCustomColors(Context context, int[] colors) {
        StringBuilder sb = new StringBuilder();
        for (int color : colors) {
            sb.append(color).append(SEPARATOR);
        }
        sp(context).edit().putString(Global.CUSTOM_COLOR_LIST, sb.toString()).apply();
    }

    /**
     * @return 保存的自定义颜色的色环角度（弧度），未保存时为空数组
     */
    public static double[] getCustomDegree(Context context) {
        String stored = sp(context).getString(Global.CUSTOM_DEGREE_LIST, "");
        if (stored.isEmpty()) {
            return new double[0];
        }
        String[] items = stored.split(SEPARATOR);
        double[] degrees = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            // Values are written with StringBuilder.append(double), whose text Double.parseDouble
            // reads back to the same value.
            degrees[i] = Double.parseDouble(items[i]);
        }
        return degrees;
    }

    public static void saveCustomDegree(Context context, double[] degrees) {
        StringBuilder sb = new StringBuilder();
        for (double degree : degrees) {
            sb.append(degree).append(SEPARATOR);
        }
        sp(context).edit().putString(Global.CUSTOM_DEGREE_LIST, sb.toString()).apply();
    }
}
