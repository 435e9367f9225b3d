package com.calderio.colorful.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.Permissions;

import java.util.Arrays;

/**
 * Local broadcasts between the services and the main screen about a permission set (Bluetooth,
 * recording, music): the check request (to the screen) and the request's result (to the services).
 */
public class PermissionsBroadcastUtils {
    /**
     * Local broadcasts stay inside this app's process.
     */
    public static final String ACTION_PERMISSIONS = "wl.action.PERMISSIONS";
    public static final String ACTION_PERMISSIONS_RESULT = "wl.action.PERMISSIONS_RESULT";
    public static final String EXTRA_PERMISSION = "wl.extra.permission";
    public static final String EXTRA_GRANTED = "wl.extra.permission.granted";

    /**
     * Asks the main screen to check the Bluetooth permissions of the running SDK.
     */
    public static void sendCheckPermissionBroadcast(Context context) {
        // Android 12 (API 31) made Bluetooth scanning and connecting runtime permissions, so those
        // versions get their own set.
        sendCheckPermissionBroadcast(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Permissions.BLUETOOTH_MODE_12 : Permissions.BLUETOOTH_MODE);
    }

    /**
     * Asks the main screen to request the given permission set.
     */
    public static void sendCheckPermissionBroadcast(Context context, String[] permissions) {
        Intent intent = new Intent(ACTION_PERMISSIONS);
        intent.putExtra(EXTRA_PERMISSION, permissions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @return true when the result broadcast grants a set that holds all the given permissions
     */
    public static boolean isGranted(Intent result, String... permissions) {
        String[] set = result.getStringArrayExtra(EXTRA_PERMISSION);
        // A missing granted extra counts as denied. The set must hold every given permission, in
        // any order; with no permissions given, only the grant is checked.
        return result.getBooleanExtra(EXTRA_GRANTED, false) && set != null && Arrays.asList(set).containsAll(Arrays.asList(permissions));
    }

    /**
     * Turns the check broadcast into message 100 carrying the permissions.
     */
    public static void sendPermissionsMessage(Intent intent, Handler handler) {
        // Message.obtain sets the handler as the message's target.
        Message message = Message.obtain(handler, Messages.PERMISSION_REQUEST_MESSAGE);
        Bundle data = new Bundle();
        // This may be null when the broadcast carried no permission extra.
        data.putStringArray(EXTRA_PERMISSION, intent.getStringArrayExtra(EXTRA_PERMISSION));
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Tells the services whether the permissions were granted: a Bluetooth set starts or holds
     * the scan, a recording or music set starts the microphone or the music's FFT.
     */
    public static void sendRequestPermissionResultBroadcast(Context context, boolean granted, String[] permissions) {
        Intent intent = new Intent(ACTION_PERMISSIONS_RESULT);
        intent.putExtra(EXTRA_GRANTED, granted);
        // The requested set is echoed back so that each receiver can tell with isGranted whether
        // the result is meant for it.
        intent.putExtra(EXTRA_PERMISSION, permissions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
