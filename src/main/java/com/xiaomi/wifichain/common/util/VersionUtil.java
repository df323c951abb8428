/*
 * Reads the app's own package info to give its version name and its build number for display, or
 * an empty string when the lookup fails.
 */
package com.xiaomi.wifichain.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtil {
    /**
     * The version name, e.g. "1.0.0".
     */
    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // An empty string stands in when the package cannot be found.
        return info == null ? "" : info.versionName;
    }

    /**
     * The build number in brackets, e.g. "(1)".
     */
    public static String getBuildInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A versionCode of 12 gives "(12)".
        return info == null ? "" : "(" + info.versionCode + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package data, because only the version fields are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
