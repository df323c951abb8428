package com.xiaomi.wifichain.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.xiaomi.wifichain.R;

public class LifecycleUtils {
    /**
     * Adds the permission the app asks for at its start: storage, where it keeps its logs and
     * downloads.
     */
    public static void register(PermissionHelper permissionHelper) {
        permissionHelper.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_storage, R.string.permission_storage);
    }

    /**
     * The newest last known location of the enabled providers; null without permission or fix.
     */
    public static Location getLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            @SuppressWarnings("MissingPermission")
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
