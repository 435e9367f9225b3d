/*
 * Runs Bluetooth LE scanning and GATT links for the matching devices, keyed by device address. A
 * scan starts only when a caller has asked for one, the permission broadcast has granted access
 * and the adapter is on; a request or a grant arriving while the other conditions hold starts it,
 * but the adapter turning on does not. connect opens a GATT whose callbacks walk through
 * connection, service discovery and notification enabling, and only the finished descriptor write
 * creates the device's write queue, which isConnected and write treat as connected. Frames go out
 * one at a time, each completion sending the next, and notified data goes straight to the
 * callback. writeQueues is shared with the GATT callbacks and is touched only under the service's
 * lock.
 */
package com.calderio.colorful.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.constants.Global;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * 蓝牙LE后台服务：持有适配器，扫描名称以Global.NAME_FILTER开头的控制器，每个设备一个BluetoothGatt，
 * 写入命令帧并把通知回来的数据交给回调。
 */
public class BluetoothLEService extends Service {
    // 控制器的GATT服务：命令帧写入WRITE_UUID，回复以NOTIFY_UUID的通知返回
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Written with ENABLE_NOTIFICATION_VALUE on the notify characteristic to switch its
     * notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    /**
     * Holds a device's GATT from connect until releaseResource; a disconnect alone leaves the
     * entry here.
     */
    private final Map<String, BluetoothGatt> gattMap = new HashMap<>();
    // 已打开通知、可以写入的设备，各自待写的帧（GATT一次只能进行一个写操作）
    private final Map<String, Queue<byte[]>> writeQueues = new HashMap<>();
    private BluetoothAdapter adapter;
    private BluetoothCallback callback;
    /**
     * Changed only by the permission result broadcast, so no scan can start before one arrives.
     */
    private boolean permissionGranted;
    /**
     * scanRequested is the caller's wish and scanning whether a scan really runs; keeping both
     * lets a late grant start the wanted scan.
     */
    private boolean scanRequested;
    private boolean scanning;

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            // Only settled states count; scanning is cleared but nothing here restarts a scan, so
            // the caller must call scanLEDevice again.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                scanning = false;
                reportEnabled();
            }
        }
    };

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 录音、音乐权限的结果与扫描无关
            String[] permissions = intent.getStringArrayExtra(PermissionsBroadcastUtils.EXTRA_PERMISSION);
            if (permissions != null && Arrays.asList(permissions).contains(Manifest.permission.RECORD_AUDIO)) {
                return;
            }
            // A missing extra counts as denied; a denial stops a running scan but keeps
            // scanRequested, so a later grant resumes it.
            permissionGranted = intent.getBooleanExtra(PermissionsBroadcastUtils.EXTRA_GRANTED, false);
            if (permissionGranted) {
                startScanIfAllowed();
            } else {
                stopScan();
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Nameless devices are skipped, and nothing is deduplicated, so one device can be
            // reported more than once.
            if (name != null && name.startsWith(Global.NAME_FILTER) && callback != null) {
                callback.onScanResult(name, device.getAddress());
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A link alone is not usable yet; writes are accepted only after discovery and the
            // descriptor write.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BluetoothLEService.this) {
                    // Removing the queue makes isConnected false and drops unsent frames; the GATT
                    // stays open until releaseResource.
                    writeQueues.remove(gatt.getDevice().getAddress());
                }
                report(gatt, DeviceBean.DEVICE_STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A device without the controller service is dropped; its DISCONNECTED report follows
            // through onConnectionStateChange.
            if (service == null) {
                gatt.disconnect();
                return;
            }
            // 打开通知，写入描述符成功后才算连接完成
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Requires the service to carry NOTIFY_UUID with its config descriptor; otherwise
            // these calls meet null.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothLEService.this) {
                // A new, empty queue marks the device connected; frames passed to write before
                // this point were ignored.
                writeQueues.put(gatt.getDevice().getAddress(), new ArrayDeque<>());
            }
            report(gatt, DeviceBean.DEVICE_STATE_CONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothLEService.this) {
                Queue<byte[]> queue = writeQueues.get(gatt.getDevice().getAddress());
                if (queue != null) {
                    // Drops the frame just sent and sends the next, so at most one write is in
                    // flight per device.
                    queue.poll();
                    writeHead(gatt, queue);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (callback != null) {
                callback.onDataRead(gatt.getDevice().getAddress(), characteristic.getValue());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // adapter is null on hardware without Bluetooth; scanning and reportEnabled check for
        // that.
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter state is a system broadcast, while the permission result comes as an in-app
        // LocalBroadcastManager broadcast.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter(PermissionsBroadcastUtils.ACTION_PERMISSIONS_RESULT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
        stopScanLEDevice();
        // Iterates over a copy because releaseResource removes entries from gattMap.
        for (String address : gattMap.keySet().toArray(new String[0])) {
            releaseResource(address);
        }
        super.onDestroy();
    }

    /**
     * Sets who hears the service's events, and tells it at once whether Bluetooth is on.
     */
    public void setBluetoothCallback(BluetoothCallback callback) {
        // null silences every event, including scan results and notified data.
        this.callback = callback;
        if (callback != null) {
            reportEnabled();
        }
    }

    /**
     * With the adapter off, asks the screen to have it enabled.
     */
    private void reportEnabled() {
        boolean enabled = adapter != null && adapter.isEnabled();
        if (!enabled) {
            // Sent on every check that finds the adapter off: each callback registration and each
            // switch to off.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wl.action.REQUESTENABLEBLUETOOTH"));
        }
        if (callback != null) {
            callback.onBluetoothEnabled(enabled);
        }
    }

    /**
     * Scans once the Bluetooth permissions are granted; refresh restarts a running scan.
     */
    public void scanLEDevice(boolean refresh) {
        scanRequested = true;
        if (refresh) {
            stopScan();
        }
        startScanIfAllowed();
    }

    public void stopScanLEDevice() {
        scanRequested = false;
        stopScan();
    }

    private void startScanIfAllowed() {
        // Example: scanLEDevice(false) before any grant returns here; the grant broadcast then
        // calls this again and the scan starts.
        if (!scanRequested || !permissionGranted || scanning || adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // With the adapter not on, the scanner can be null; scanning then stays false so a later
        // call can retry.
        if (scanner != null) {
            scanning = true;
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (scanning) {
            scanning = false;
            // adapter is not null here, since scanning is only set after the adapter check.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    public void connect(String address) {
        // Closes any earlier GATT for this address so each device has at most one.
        releaseResource(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Direct connection attempt over LE; the outcome arrives in gattCallback.
        gattMap.put(address, device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            // Keeps the GATT in gattMap; the connection callback reports DISCONNECTED and
            // releaseResource must still close it.
            gatt.disconnect();
        }
    }

    /**
     * 关闭并释放该设备的连接
     */
    public synchronized void releaseResource(String address) {
        // Synchronized because GATT callbacks also change writeQueues.
        writeQueues.remove(address);
        BluetoothGatt gatt = gattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public synchronized boolean isConnected(String address) {
        // True from the descriptor write until disconnect or release.
        return writeQueues.containsKey(address);
    }

    /**
     * Queues one frame for the device; does nothing unless it is connected.
     */
    public synchronized void write(String address, byte[] frame) {
        Queue<byte[]> queue = writeQueues.get(address);
        if (queue != null) {
            queue.add(frame);
            // Size 1 means nothing was in flight, so this frame goes out now; otherwise
            // onCharacteristicWrite sends it in turn.
            if (queue.size() == 1) {
                writeHead(gattMap.get(address), queue);
            }
        }
    }

    private void writeHead(BluetoothGatt gatt, Queue<byte[]> queue) {
        if (!queue.isEmpty()) {
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
            characteristic.setValue(queue.peek());
            // A refused write brings no completion to advance the queue, so the waiting frames are
            // dropped and the next write starts afresh.
            if (!gatt.writeCharacteristic(characteristic)) {
                queue.clear();
            }
        }
    }

    private void report(BluetoothGatt gatt, int state) {
        if (callback != null) {
            callback.onConnectionStateChange(gatt.getDevice().getName(), gatt.getDevice().getAddress(), state);
        }
    }
}
