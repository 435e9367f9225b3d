package com.calderio.colorful.beans;

import android.bluetooth.BluetoothProfile;

/**
 * One LED controller as shown in a device group. The same address may stand in several groups,
 * each with its own bean, whose states MainActivity keeps in step.
 */
public class DeviceBean {

    // The first four follow BluetoothProfile, so the service can report the GATT state as it is.
    public static final int DEVICE_STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int DEVICE_STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public static final int DEVICE_STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
    /**
     * 0–3 come from BluetoothProfile, and IDLE and READ_PENDING go on with 4 and 5, so all six
     * states index one text table in order.
     */
    public static final int DEVICE_STATE_DISCONNECTING = BluetoothProfile.STATE_DISCONNECTING;
    // 扫描到但未连接
    public static final int DEVICE_STATE_IDLE = 4;
    // 已连接，等待读取连接状态的回复
    public static final int DEVICE_STATE_READ_PENDING = 5;

    /**
     * The address is what groups and lists compare beans by. It and the name are fixed at
     * construction.
     */
    private final String address;
    private final String deviceName;
    private int state;
    private boolean confirmConnected;
    private int tryConnectTimes;
    // 当前状态持续的时间，毫秒
    private int time;
    private boolean on;
    /**
     * Cleared when the device is copied into a custom group.
     */
    private boolean selected;

    public DeviceBean(String address, String deviceName, int state) {
        this.address = address;
        this.deviceName = deviceName;
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isConfirmConnected() {
        return confirmConnected;
    }

    public void setConfirmConnected(boolean confirmConnected) {
        this.confirmConnected = confirmConnected;
    }

    public int getTryConnectTimes() {
        return tryConnectTimes;
    }

    public void setTryConnectTimes(int tryConnectTimes) {
        this.tryConnectTimes = tryConnectTimes;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
