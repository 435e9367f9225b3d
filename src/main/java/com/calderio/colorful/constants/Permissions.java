/*
 * Groups Android runtime permissions into arrays by feature, so a caller can request a whole
 * feature's set at once. It also maps single permissions to string resource ids that describe them
 * to the user. The map is filled once, by the initializer of an anonymous HashMap subclass, when
 * the interface is first initialized.
 */
package com.calderio.colorful.constants;

import android.Manifest;
import android.os.Build;

import com.calderio.colorful.R;

import java.util.HashMap;
import java.util.Map;

public interface Permissions {
    String[] CALENDAR = new String[] {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    String[] CAMERA = new String[] {
            Manifest.permission.CAMERA
    };

    String[] CONTACTS = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };

    String[] LOCATION = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    String[] PHONE = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    String[] SENSORS = new String[] {
            Manifest.permission.BODY_SENSORS
    };

    String[] SMS = new String[] {
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS
    };

    /**
     * All three permissions here have descriptions in permission2String. So do all those in
     * BLUETOOTH_MODE, RECORDING_MODE and LOCATION.
     */
    String[] MUSIC_MODE = new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * These Bluetooth permissions were added at API level 31. Their descriptions are mapped only
     * when running on 31 or later, so on older devices a lookup for them returns null.
     */
    String[] BLUETOOTH_MODE_12 = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * The Bluetooth set for devices below API level 31. Location is included because those Android
     * versions require it for Bluetooth LE scanning.
     */
    String[] BLUETOOTH_MODE = new String[] {
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    String[] RECORDING_MODE = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * Maps a permission name to the string resource id that explains it. Permissions not listed,
     * such as those in CAMERA or SMS, give null from get.
     */
    Map<String, Integer> permission2String = new HashMap<String, Integer>() {{
        put(Manifest.permission.RECORD_AUDIO, R.string.string_permission_recording);
        put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.string_permission_reading_storage);
        put(Manifest.permission.MODIFY_AUDIO_SETTINGS, R.string.string_permission_modify_audio_settings);
        put(Manifest.permission.BLUETOOTH_ADMIN, R.string.string_permission_bluetooth_admin);
        put(Manifest.permission.BLUETOOTH, R.string.string_permission_bluetooth);
        put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.string_permission_coarse_location);
        put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.string_permission_precise_location);
        // Below SDK 31 these three entries are left out, so get returns null for them.
        if (Build.VERSION.SDK_INT >= 31) {
            put(Manifest.permission.BLUETOOTH_SCAN, R.string.string_permission_nearby_equipment);
            put(Manifest.permission.BLUETOOTH_CONNECT, R.string.string_permission_communicating_with_paired_bluetooth_device);
            put(Manifest.permission.BLUETOOTH_ADVERTISE, R.string.string_permission_discovered_by_other_devices);
        }
    }};

}
