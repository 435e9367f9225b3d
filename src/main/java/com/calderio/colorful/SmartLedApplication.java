/*
 * Keeps the application Context in a static field from onCreate on, so code without a Context of
 * its own can read it.
 */
package com.calderio.colorful;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局Context供工具类使用
 */
public class SmartLedApplication extends Application {

    private static Context contextObject;

    public static Context getContextObject() {
        return contextObject;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contextObject = getApplicationContext();
    }
}
