/*
 * startYyy registers this object as the accelerometer listener and stopYyy unregisters it. Each
 * reading's magnitude is checked against the threshold and against the time since the last
 * accepted shake. An accepted shake sends a random pure color through BluetoothUtil.
 */
package com.calderio.colorful.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.data.CommonControl;

/**
 * 摇一摇：开启后，每次摇动手机就给选中的已连接设备发送一个新颜色。
 */
public class YyyUtil implements SensorEventListener {
    // 加速度超过重力的2倍视为摇动，两次摇动至少间隔1秒
    private static final float SHAKE_THRESHOLD = 2 * SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_INTERVAL = 1000;

    private static final YyyUtil instance = new YyyUtil();
    /**
     * Starts at 0, so the first shake after start always passes the interval check.
     */
    private long lastShakeTime;

    public static YyyUtil getInstance() {
        return instance;
    }

    private SensorManager sensorManager() {
        return (SensorManager) SmartLedApplication.getContextObject().getSystemService(Context.SENSOR_SERVICE);
    }

    public void startYyy() {
        SensorManager sensorManager = sensorManager();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void stopYyy() {
        sensorManager().unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The accelerometer reading includes gravity, so a phone at rest reads about 9.8 m/s², and
        // the threshold of about 19.6 needs real movement. For example, (12, 15, 5) has a
        // magnitude of about 19.9 and counts as a shake.
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long now = System.currentTimeMillis();
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL) {
            lastShakeTime = now;
            // notifyPending is true, so the screen is told when devices are still connecting.
            BluetoothUtil.getInstance().sendColor(SmartLedApplication.getContextObject(),
                    CommonControl.getInstance().getSelectConnectedAddressList(), Utils.getMusicSingleColor(), true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
