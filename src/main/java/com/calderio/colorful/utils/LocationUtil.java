package com.calderio.colorful.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether location is switched on; the Bluetooth LE scan needs it.
 */
public class LocationUtil {

    public static boolean isHasLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
