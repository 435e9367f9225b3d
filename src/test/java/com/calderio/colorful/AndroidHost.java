package com.calderio.colorful;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.service.BluetoothLEService;
import com.calderio.colorful.service.PlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Plays Android's part under Robolectric for the start and the tests: registers each of the app's
 * own service binders for the intent the app binds with, grants the Bluetooth permissions and
 * switches the adapter on. It also empties the app's device groups, which outlive a test.
 */
public final class AndroidHost {
    public static BluetoothLEService bluetoothService;
    public static AudioRecorderService recorderService;
    public static PlayService playService;

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        List<DeviceGroupBean> groups = CommonControl.getInstance().getDeviceGroupBeanList();
        groups.subList(2, groups.size()).clear();
        groups.get(0).getDeviceList().clear();
        groups.get(1).getDeviceList().clear();
        CommonControl.getInstance().setSelectGroup(0);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        bluetoothService = register(app, "wl.action.service.BluetoothLEService", BluetoothLEService.class);
        recorderService = register(app, "wl.action.service.RecorderService", AudioRecorderService.class);
        playService = register(app, "wl.action.service.PlayService", PlayService.class);
    }

    private static <T extends Service> T register(Application app, String action, Class<T> cls) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        T service = Robolectric.setupService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }
}
