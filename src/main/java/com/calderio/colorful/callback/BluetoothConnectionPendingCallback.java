package com.calderio.colorful.callback;

/**
 * Lets BluetoothUtil ask how many devices are still connecting, and tell the screen when a command
 * was sent while some of them were.
 */
public interface BluetoothConnectionPendingCallback {
    /**
     * Zero means no device is still connecting.
     */
    int getPendingDeviceCount();
    /**
     * Called when a command is sent and tells whether some devices were still connecting at that
     * time.
     */
    void onConnectionPending(boolean isPending);
}
