/*
 * Stand-in for the RGB LED strip controller, a Bluetooth LE device: it plays the controller over
 * Robolectric's Bluetooth shadows for the start and the tests. It advertises a "MELK-" name,
 * accepts the GATT connection, offers the controller's service, keeps what the app's frames set and
 * answers the app's reads from that state, as notifications.
 */
package com.calderio.colorful.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calderio.colorful.service.BluetoothLEService;
import com.calderio.colorful.utils.BluetoothUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LedController {
    private final String address;
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = new ArrayList<>();
    // The payload of the last frame of each command
    private final Map<Integer, int[]> state = new HashMap<>();
    // Two timers: hour, minute, second, weekday bits with the on flag in bit 7
    private final int[][] timers = new int[2][4];
    private int queriedSlot;
    private boolean answering = true;
    private boolean notifying;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public LedController(String address, String name) {
        this.address = address;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Comes into range: every scan the app starts from now on finds it.
     */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
    }

    public String getAddress() {
        return address;
    }

    /**
     * With answering off, a connection attempt is never completed.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * @return the payload of the last frame of this command, or null when none came
     */
    public int[] last(int command) {
        return state.get(command);
    }

    public boolean isOn() {
        int[] light = state.get(BluetoothUtil.CMD_LIGHT_ON);
        return light != null && light[0] == 1;
    }

    public int[] timer(int slot) {
        return timers[slot].clone();
    }

    public List<byte[]> received() {
        return received;
    }

    /**
     * Sends a frame to the app as a notification, as the controller does with its replies.
     */
    public void notifyApp(byte[] frame) {
        if (notifying) {
            notifyCharacteristic.setValue(frame);
            // as the platform does from API 33; its default hands on to the older two-argument form
            app.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
        }
    }

    public static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString().trim();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLEService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLEService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(BluetoothLEService.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLEService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                notifying = false;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] reply = receive(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
                if (reply != null) {
                    handler.post(() -> notifyApp(reply));
                }
            }
        });
        if (answering) {
            handler.post(() -> shadowGatt.notifyConnection(address));
        }
    }

    /**
     * Keeps what a frame sets and returns the reply to a read, or null.
     */
    private byte[] receive(byte[] frame) {
        received.add(frame);
        int length = frame.length;
        if (length < 4 || frame[0] != 0x7e || (frame[1] & 0xff) != length - 1 || (frame[length - 1] & 0xff) != 0xef) {
            return null;
        }
        int command = frame[2] & 0xff;
        int[] payload = new int[length - 4];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = frame[3 + i] & 0xff;
        }
        state.put(command, payload);
        switch (command) {
            case BluetoothUtil.CMD_TIMING:
                // hour, minute, second, slot, weekdays; a time of 0xff only picks the slot to read
                if (payload[0] == 0xff) {
                    queriedSlot = payload[3];
                } else {
                    timers[payload[3]] = new int[]{payload[0], payload[1], payload[2], payload[4]};
                }
                return null;
            case BluetoothUtil.CMD_SYSTEM_TIME:
                // the clock's reply: hour, minute, second, weekday, 0xff
                return new byte[]{0x7e, 0x07, (byte) 0x83, (byte) payload[0], (byte) payload[1], (byte) payload[2], (byte) payload[3], (byte) 0xff, (byte) 0xef};
            case BluetoothUtil.CMD_READ:
                if (payload[0] == BluetoothUtil.CMD_CONNECTION_STATE) {
                    return BluetoothUtil.frame(0x80 | BluetoothUtil.CMD_CONNECTION_STATE, isOn() ? 1 : 0);
                }
                int[] timer = timers[queriedSlot];
                return BluetoothUtil.frame(0x80 | BluetoothUtil.CMD_TIMING, timer[0], timer[1], timer[2], queriedSlot, timer[3]);
            default:
                return null;
        }
    }
}
