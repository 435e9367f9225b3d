/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * only the members FeedbackActivity calls, doing the real check and request through the
 * activity's ActivityResultRegistry.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * with(activity).permission(...).request(callback): reports at once when everything is granted,
 * otherwise asks the system for the rest and reports its answer.
 */
public final class XXPermissions {
    private static int nextKey;

    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted(permissions, true);
            return;
        }
        // Registered outside the lifecycle, so it is unregistered by hand once answered.
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("XXPermissions#" + nextKey++,
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher[0].unregister();
                    deliver(activity, result, callback);
                });
        launcher[0].launch(denied.toArray(new String[0]));
    }

    private void deliver(Activity activity, Map<String, Boolean> result, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        boolean doNotAskAgain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                    || Boolean.TRUE.equals(result.get(permission))) {
                granted.add(permission);
            } else {
                refused.add(permission);
                doNotAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, refused.isEmpty());
        }
        if (!refused.isEmpty()) {
            callback.onDenied(refused, doNotAskAgain);
        }
    }
}
