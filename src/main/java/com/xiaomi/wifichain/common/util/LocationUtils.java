/*
 * Checks whether location can be had, and sends the user to the system page where it is switched
 * on.
 */
package com.xiaomi.wifichain.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationUtils {

    /**
     * Whether a location provider (GPS or network) is switched on.
     */
    public static boolean isAvailable(Context context) {
        // A missing location service counts as unavailable.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Nothing here learns whether the user switched location on, so isAvailable has to be asked
     * again afterwards.
     */
    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
