/*
 * Callbacks reporting Bluetooth scan results, connection state changes, adapter on/off changes and
 * data received from a device.
 */
package com.calderio.colorful.callback;

public interface BluetoothCallback {
    void onScanResult(String bleName, String address);
    void onConnectionStateChange(String bleName, String address, int state);
    void onBluetoothEnabled(boolean enable);
    void onDataRead(String address, byte[] data);
}
