/*
 * Builds a one-shot runtime permission request: request() checks which of the given permissions
 * are still denied and, if none are, calls onGranted before returning. Otherwise the result waits
 * in a static field while the system dialog asks for just the denied ones. The host activity must
 * pass its own permission callback to the static onRequestPermissionsResult, which takes the
 * waiting result exactly once. Only one request can wait at a time.
 */
package com.calderio.colorful.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限请求：with(activity).permissions(...).result(...).request()，
 * 结果由Activity的onRequestPermissionsResult转交onRequestPermissionsResult。
 */
public class PermissionReq {
    private static final int REQUEST_CODE = 0x50;
    /**
     * A second request made before the answer replaces the first one's result, which is then never
     * called.
     */
    private static PermissionResult pendingResult;

    private final Activity activity;
    private String[] permissions;
    private PermissionResult result;

    private PermissionReq(Activity activity) {
        this.activity = activity;
    }

    public static PermissionReq with(Activity activity) {
        return new PermissionReq(activity);
    }

    public PermissionReq permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionReq result(PermissionResult result) {
        this.result = result;
        return this;
    }

    /**
     * Reports onGranted at once when nothing is denied, otherwise asks for the denied ones.
     */
    public void request() {
        // permissions and result must both be set first; a null permissions array throws here.
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) {
            result.onGranted();
            return;
        }
        pendingResult = result;
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Delivers the answer to the pending request; each denied permission is explained with its
     * string from Permissions.permission2String.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingResult == null) {
            return;
        }
        PermissionResult result = pendingResult;
        // Cleared before any callback runs, so a callback that starts a new request keeps that
        // request's pending result.
        pendingResult = null;
        // 请求被打断时结果为空，视为拒绝
        boolean granted = grantResults.length > 0;
        StringBuilder explanation = new StringBuilder();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A denied permission missing from the map still makes the outcome denied, just
                // without text.
                Integer resId = Permissions.permission2String.get(permissions[i]);
                if (resId != null) {
                    // Two denied permissions with strings A and B give the toast text A, newline,
                    // B.
                    explanation.append(explanation.length() > 0 ? "\n" : "").append(activity.getString(resId));
                }
            }
        }
        if (granted) {
            result.onGranted();
        } else {
            if (explanation.length() > 0) {
                ToastUtil.showToast(activity, explanation.toString());
            }
            result.onDenied();
        }
    }

    /**
     * Keeps the input order; an empty list means every permission is granted.
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static void openLoactionActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
