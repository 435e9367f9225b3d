package com.calderio.colorful.constants;

/**
 * Message codes; each value must stay unique.
 */
public interface Messages {
    int PERMISSION_REQUEST_MESSAGE = 100;
    int PERMISSION_RESULT_MESSAGE = 101;
    int RECORDING_UPDATE_BRIGHTNESS_MESSAGE = 103;
    int BLUETOOTHLE_SCAN_REQUEST_MESSAGE = 102;
}
