/*
 * Screens call this singleton's command methods with device addresses. Each method picks a command
 * code and a payload, and send turns them into one frame and hands it to the bound service once
 * per address. The service reference exists only between onServiceConnected and
 * onServiceDisconnected or unbindService, so bindService must run first; scans, connects and
 * writes asked for before the connection arrives are skipped without error. The service reports
 * scan results, connection changes, Bluetooth switching and read data to this object, which
 * forwards each one to whichever screen callbacks are registered at that moment.
 */
package com.calderio.colorful.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;

import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.callback.BluetoothConnectionPendingCallback;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.service.BluetoothLEService;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 蓝牙操作的入口：绑定BluetoothLEService，把每条命令编码成一帧
 * 0x7e, 长度, 命令, 数据…, 0xef（长度 = 数据字节数 + 3），写给其中已连接的设备，并转交服务的回调。
 * The last boolean of each send asks, when true, to tell the screen if devices are still
 * connecting: screens pass true for what the user does and false for their own background sends.
 */
public class BluetoothUtil implements BluetoothCallback {
    // 命令表；控制器的回复为命令 | 0x80
    public static final int CMD_CONNECTION_STATE = 0x01;
    // 设置定时；时间为0xff时查询该定时
    public static final int CMD_TIMING = 0x02;
    public static final int CMD_SYSTEM_TIME = 0x03;
    public static final int CMD_LIGHT_ON = 0x04;
    public static final int CMD_COLOR = 0x05;
    public static final int CMD_MODE = 0x06;
    public static final int CMD_SPEED = 0x07;
    public static final int CMD_BRIGHTNESS = 0x08;
    public static final int CMD_SCENE = 0x09;
    public static final int CMD_MUSIC_AMPLITUDE = 0x0a;
    public static final int CMD_PIN_SEQUENCE = 0x0b;
    public static final int CMD_SYMPHONY_POINT = 0x0c;
    public static final int CMD_EXTERNAL_MIC = 0x0d;
    public static final int CMD_EXTERNAL_MIC_EQ = 0x0e;
    public static final int CMD_SENSITIVITY = 0x0f;
    public static final int CMD_COLOR_TEMPERATURE = 0x10;
    public static final int CMD_WHITE = 0x11;
    // 读取：数据为要读取的命令（CMD_CONNECTION_STATE或CMD_TIMING），回复以通知返回
    public static final int CMD_READ = 0x20;

    /**
     * Created eagerly, so every screen shares one binding, one service reference and one set of
     * callbacks.
     */
    private static final BluetoothUtil instance = new BluetoothUtil();

    /**
     * Null until the binding connects, and null again after a disconnect or unbindService; every
     * method tests it before use.
     */
    private BluetoothLEService service;
    /**
     * Holds the result of bindService; unbindService unbinds only when this is true, since Android
     * throws when unbinding a connection that was never bound.
     */
    private boolean isServiceBind;
    /**
     * Each callback field holds one listener. A later setter call replaces the earlier listener,
     * and passing null stops that kind of forwarding.
     */
    private BluetoothCallback bluetoothServiceCallback;
    private BluetoothConnectionPendingCallback connectionPendingCallback;
    private BluetoothReadTimingCallback readTimingCallback;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to the service's LocalBinder works because the service runs in this app's
            // process and the intent is limited to this package.
            service = ((BluetoothLEService.LocalBinder) binder).getService();
            // From here on, the service's events arrive in the BluetoothCallback methods below.
            service.setBluetoothCallback(BluetoothUtil.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls do nothing until the service connects again; the service's callback is
            // not cleared here.
            service = null;
        }
    };

    public static BluetoothUtil getInstance() {
        return instance;
    }

    /**
     * Encodes one frame: 0x7e, length, command, payload…, 0xef.
     */
    public static byte[] frame(int command, int... payload) {
        // Four framing bytes surround the payload. Each int is narrowed to its low 8 bits, so a
        // payload value of 300 goes out as 0x2c. For example, sendColor with 0xFF336699 gives 7e
        // 06 05 33 66 99 ef, where the length byte is 3 data bytes plus 3.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x7e;
        frame[1] = (byte) (payload.length + 3);
        frame[2] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) 0xef;
        return frame;
    }

    public void bindService(Context context) {
        // The action names the service, and setPackage limits the match to this app, because
        // bindService needs an explicit intent on Android.
        Intent intent = new Intent("wl.action.service.BluetoothLEService");
        intent.setPackage(context.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running. The application context keeps
        // the binding alive past the calling screen, and unbindService uses the same context, as
        // Android requires.
        isServiceBind = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (service != null) {
            // The callback is cleared first, so the service stops reporting into this object
            // before the connection goes away.
            service.setBluetoothCallback(null);
            service = null;
        }
        if (isServiceBind) {
            context.getApplicationContext().unbindService(serviceConnection);
            isServiceBind = false;
        }
    }

    public void setBluetoothServiceCallback(BluetoothCallback callback) {
        bluetoothServiceCallback = callback;
    }

    public void setBluetoothConnectionPendingCallback(BluetoothConnectionPendingCallback callback) {
        connectionPendingCallback = callback;
    }

    public void setBluetoothReadTimingCallback(BluetoothReadTimingCallback callback) {
        readTimingCallback = callback;
    }

    @Override
    public void onScanResult(String bleName, String address) {
        if (bluetoothServiceCallback != null) {
            bluetoothServiceCallback.onScanResult(bleName, address);
        }
    }

    @Override
    public void onConnectionStateChange(String bleName, String address, int state) {
        if (bluetoothServiceCallback != null) {
            bluetoothServiceCallback.onConnectionStateChange(bleName, address, state);
        }
    }

    @Override
    public void onBluetoothEnabled(boolean enable) {
        if (bluetoothServiceCallback != null) {
            bluetoothServiceCallback.onBluetoothEnabled(enable);
        }
    }

    @Override
    public void onDataRead(String address, byte[] data) {
        // Every read goes to both listeners, the general one first, so the timing listener also
        // receives connection-state replies.
        if (bluetoothServiceCallback != null) {
            bluetoothServiceCallback.onDataRead(address, data);
        }
        if (readTimingCallback != null) {
            readTimingCallback.onDataRead(address, data);
        }
    }

    public void scanLEDevice(Context context, boolean refresh) {
        if (service != null) {
            service.scanLEDevice(refresh);
        }
    }

    public void stopScanLEDevice(Context context) {
        if (service != null) {
            service.stopScanLEDevice();
        }
    }

    public void connectDevice(Context context, String address) {
        if (service != null) {
            service.connect(address);
        }
    }

    public void disconnectDevice(Context context, String address) {
        if (service != null) {
            service.disconnect(address);
        }
    }

    public void releaseResource(Context context, String address) {
        if (service != null) {
            service.releaseResource(address);
        }
    }

    public void readConnectionState(Context context, String address) {
        // The payload is the command to read, giving 7e 04 20 01 ef, and the reply comes back
        // through onDataRead. notifyPending is false here, so this call never raises the pending
        // notice.
        send(Collections.singletonList(address), false, CMD_READ, CMD_CONNECTION_STATE);
    }

    public void readTimingInformation(Context context, String address, boolean notifyPending) {
        send(Collections.singletonList(address), notifyPending, CMD_READ, CMD_TIMING);
    }

    public void sendLightOn(Context context, String address, boolean on, boolean notifyPending) {
        sendLightOn(context, Collections.singletonList(address), on, notifyPending);
    }

    public void sendLightOn(Context context, List<String> addresses, boolean on, boolean notifyPending) {
        // The boolean goes out as a single byte, 1 or 0.
        send(addresses, notifyPending, CMD_LIGHT_ON, on ? 1 : 0);
    }

    public void sendColor(Context context, List<String> addresses, int color, boolean notifyPending) {
        // Only red, green and blue are sent, each 0..255; the alpha of the color is dropped.
        send(addresses, notifyPending, CMD_COLOR, Color.red(color), Color.green(color), Color.blue(color));
    }

    public void sendColorTemperature(Context context, List<String> addresses, int percent, boolean notifyPending) {
        send(addresses, notifyPending, CMD_COLOR_TEMPERATURE, percent);
    }

    public void sendWhite(Context context, List<String> addresses, int percent, boolean notifyPending) {
        send(addresses, notifyPending, CMD_WHITE, percent);
    }

    public void sendMode(Context context, List<String> addresses, int mode, boolean notifyPending) {
        send(addresses, notifyPending, CMD_MODE, mode);
    }

    public void sendSence(Context context, List<String> addresses, int scene, boolean notifyPending) {
        send(addresses, notifyPending, CMD_SCENE, scene);
    }

    public void sendModeChangeSpeed(Context context, List<String> addresses, int speed, boolean notifyPending) {
        send(addresses, notifyPending, CMD_SPEED, speed);
    }

    public void sendBrightnessChange(Context context, List<String> addresses, int brightness, boolean notifyPending) {
        send(addresses, notifyPending, CMD_BRIGHTNESS, brightness);
    }

    public void sendMusicAmplitude(Context context, List<String> addresses, int color, int amplitude, boolean notifyPending) {
        // Three color bytes come before the amplitude, so the length byte is 4 + 3 = 7.
        send(addresses, notifyPending, CMD_MUSIC_AMPLITUDE, Color.red(color), Color.green(color), Color.blue(color), amplitude);
    }

    public void sendPinSequence(Context context, List<String> addresses, int first, int second, int third, boolean notifyPending) {
        send(addresses, notifyPending, CMD_PIN_SEQUENCE, first, second, third);
    }

    public void sendSymphonyPoint(Context context, List<String> addresses, int points, boolean notifyPending) {
        // Two bytes are sent, high byte first: 300 points go out as 0x01, 0x2c. Values above 65535
        // lose their upper bits.
        send(addresses, notifyPending, CMD_SYMPHONY_POINT, points >> 8, points);
    }

    public void sendExternalMicOnOff(Context context, List<String> addresses, boolean on, boolean notifyPending) {
        send(addresses, notifyPending, CMD_EXTERNAL_MIC, on ? 1 : 0);
    }

    public void sendExternalMicEqMode(Context context, List<String> addresses, int mode, boolean notifyPending) {
        send(addresses, notifyPending, CMD_EXTERNAL_MIC_EQ, mode);
    }

    public void sendSensitiveMode(Context context, List<String> addresses, int sensitivity, boolean notifyPending) {
        send(addresses, notifyPending, CMD_SENSITIVITY, sensitivity);
    }

    /**
     * data0 carries the on flag in bit 7 and the weekdays in bits 0-6; slot is 0 or 1.
     */
    public void sendTimingStatus(Context context, String address, int hour, int minute, int second, int data0, int slot, boolean notifyPending) {
        sendTimingStatus(context, Collections.singletonList(address), hour, minute, second, data0, slot, notifyPending);
    }

    public void sendTimingStatus(Context context, List<String> addresses, int hour, int minute, int second, int data0, int slot, boolean notifyPending) {
        // The payload order is hour, minute, second, slot, data0, which differs from the parameter
        // order. For example, 07:30:00 in slot 1 with data0 0x81 (on flag plus bit 0) gives 7e 08
        // 02 07 1e 00 01 81 ef.
        send(addresses, notifyPending, CMD_TIMING, hour, minute, second, slot, data0);
    }

    /**
     * Sets the device clock to the phone's: hour, minute, second and weekday (0 = Sunday).
     */
    public void sendSystemTime(Context context, String address, boolean notifyPending) {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so subtracting one gives 0..6.
        // HOUR_OF_DAY is the 24-hour value.
        send(Collections.singletonList(address), notifyPending, CMD_SYSTEM_TIME, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.DAY_OF_WEEK) - 1);
    }

    private void send(List<String> addresses, boolean notifyPending, int command, int... payload) {
        // The frame is built once, and the same array is written to every address.
        byte[] frame = frame(command, payload);
        // With no bound service nothing is written, but the pending check below still runs.
        if (service != null) {
            for (String address : addresses) {
                service.write(address, frame);
            }
        }
        // The notice fires only when the caller asked for it and at least one device is still
        // pending. With zero pending devices, or no callback set, nothing happens.
        if (notifyPending && connectionPendingCallback != null && connectionPendingCallback.getPendingDeviceCount() > 0) {
            connectionPendingCallback.onConnectionPending(true);
        }
    }
}
