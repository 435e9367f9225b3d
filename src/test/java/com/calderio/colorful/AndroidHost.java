package com.calderio.colorful;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.ListUtil;

import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.service.AudioRecorderService;
import com.calderio.colorful.service.BluetoothLEService;
import com.calderio.colorful.service.PlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric for the start and the tests: registers each of the app's
 * own service binders for the intent the app binds with, grants the Bluetooth permissions (the
 * others are granted or denied as the user answers the app's request) and switches the adapter on. It also empties the app's device groups, which outlive a test.
 */
public final class AndroidHost {
    /**
     * Set by start(); each call replaces them.
     */
    public static BluetoothLEService bluetoothService;
    public static AudioRecorderService recorderService;
    public static PlayService playService;

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        List<DeviceGroupBean> groups = CommonControl.getInstance().getDeviceGroupBeanList();
        // Keeps the first two groups, emptied, and drops the rest. The list must hold at least two
        // groups.
        groups.subList(2, groups.size()).clear();
        groups.get(0).getDeviceList().clear();
        groups.get(1).getDeviceList().clear();
        CommonControl.getInstance().setSelectGroup(0);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The adapter reports itself as on.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The action string must match the intent the app binds with, or the bind is not answered
        // by this service.
        bluetoothService = register(app, "wl.action.service.BluetoothLEService", BluetoothLEService.class);
        recorderService = register(app, "wl.action.service.RecorderService", AudioRecorderService.class);
        playService = register(app, "wl.action.service.PlayService", PlayService.class);
    }

    /**
     * Lets the app run until done holds, for at most timeoutMillis of real time: the main looper's
     * clock moves on by 100 ms a step while MainActivity's own timer, which runs on a real thread,
     * ticks.
     */
    public static boolean until(BooleanSupplier done, long timeoutMillis) {
        // Wall-clock time, not the main looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Callers here ignore a timeout, so a test has to check the state itself.
                return false;
            }
            // Each step moves the looper clock 100 ms and sleeps 50 ms of real time, so looper
            // time runs ahead of real time.
            idle(100);
            SystemClock.sleep(50);
        }
        return true;
    }

    /**
     * Starts MainActivity with the controllers in range and waits until each is connected and
     * confirmed by its first data.
     */
    public static ActivityController<MainActivity> connectedMain(LedController... controllers) {
        for (LedController controller : controllers) {
            // Advertising starts before the activity, so the controllers are already in range when
            // it starts.
            controller.advertise();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 15 s. On timeout the activity is still returned.
        until(() -> {
            for (LedController controller : controllers) {
                if (!isConfirmed(controller.getAddress())) {
                    return false;
                }
            }
            return true;
        }, 15000);
        return main;
    }

    /**
     * Taps MainActivity's tab until its fragment shows (a tap within 200 ms of the last is ignored)
     * and returns that fragment.
     */
    public static <T extends Fragment> T tab(ActivityController<MainActivity> main, int id, Class<T> cls) {
        until(() -> {
            // The click is repeated, because a tap inside the 200 ms window does nothing. idle(0)
            // runs the work the click posted before the check.
            main.get().findViewById(id).performClick();
            idle(0);
            return shown(main, cls) != null;
        }, 5000);
        // This is null if the fragment never showed.
        return shown(main, cls);
    }

    public static <T extends Fragment> T shown(ActivityController<MainActivity> main, Class<T> cls) {
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            // Only a visible instance counts. A hidden fragment of the same class is skipped.
            if (cls.isInstance(fragment) && !fragment.isHidden()) {
                return cls.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Answers the app's permission request as the user does, granting or denying all that it asks
     * for, and returns the permissions it asked for.
     */
    public static List<String> answer(Activity activity, boolean grant) {
        until(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000);
        var request = shadowOf(activity).getLastRequestedPermission();
        // Left as 0, which is PERMISSION_GRANTED, when granting.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting in the shadow too makes later permission checks agree with the result.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The result is delivered straight to the activity, as the system would after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
        return Arrays.asList(request.requestedPermissions);
    }

    public static void idle(long millis) {
        // Moves the looper clock on and runs every task that falls due. With 0 it runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static boolean isConfirmed(String address) {
        for (DeviceBean bean : ListUtil.findInGroupBeanList(address)) {
            // Both the confirmation flag and the connected state are needed.
            if (bean.isConfirmConnected() && bean.getState() == DeviceBean.DEVICE_STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    private static <T extends Service> T register(Application app, String action, Class<T> cls) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        T service = Robolectric.setupService(cls);
        // Binding with this intent returns the binder of a service started through Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }
}
