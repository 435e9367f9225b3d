package com.calderio.colorful.callback;

/**
 * Receives every frame a device sends, for the timing screen's read cycle.
 */
public interface BluetoothReadTimingCallback {
    /**
     * The address tells which device sent the frame, since several may be connected at once.
     */
    void onDataRead(String address, byte[] data);
}
