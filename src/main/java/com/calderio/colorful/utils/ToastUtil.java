/*
 * Keeps the last toast in a static field, so each new message cancels the one on screen instead of
 * queuing behind it.
 */
package com.calderio.colorful.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; a new one replaces the one still showing.
 */
public class ToastUtil {

    private static Toast toast;

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context stops the static field from holding on to a screen.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
