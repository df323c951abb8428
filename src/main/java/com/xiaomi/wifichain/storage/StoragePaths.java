/*
 * Builds paths on external storage. It has fixed strings computed once when the class loads, plus
 * an app folder tree under the storage root whose getters recompute the path on each call. The log
 * folder contains the image subfolder.
 */
package com.xiaomi.wifichain.storage;

import android.os.Environment;

import java.io.File;

/**
 * Simple external storage paths helper.
 */
public class StoragePaths {
    public final static Long appId = 2882303761517746019L;

    /**
     * Computed at class load, so unlike the getters below these do not follow later changes to the
     * storage root.
     */
    public final static String downloadDir = Environment.getExternalStorageDirectory() + "/Download";
    public final static String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera";
    public final static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAppDir() {
        return getRootPath() + File.separator + "MiWiFiChain";
    }

    public static String getLogDir() {
        return getAppDir() + File.separator + "logs";
    }

    public static String getDownloadDir() {
        return getAppDir() + File.separator + "download";
    }

    /**
     * Nested under the log folder rather than directly under the app folder.
     */
    public static String getImageDir() {
        return getLogDir() + File.separator + "image";
    }
}
