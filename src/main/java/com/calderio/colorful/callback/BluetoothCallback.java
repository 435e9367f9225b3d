package com.calderio.colorful.callback;

/**
 * Devices are identified by address strings; data arrives as raw bytes.
 */
public interface BluetoothCallback {
    void onScanResult(String macAddress, String type);
    void onConnectionStateChange(String address, String status, int connectionState);
    void onBluetoothEnabled(boolean enable);
    void onDataRead(String address, byte[] data);
}
