/*
 * Gathers facts about the app and device into a singleton that is built on first use. These are a
 * client id made once per installation and kept in preferences, a device id based on ANDROID_ID,
 * the version from the package manager, the OS, the locale and the distribution channel.
 * getInstance is synchronized so that concurrent first calls build only one instance. create
 * builds a fresh object on each call but reuses the stored client id.
 */
package com.xiaomi.wifichain.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.wifichain.common.channel.ChannelUtils;
import com.xiaomi.wifichain.common.util.DigestUtils;
import com.xiaomi.wifichain.common.util.PrefUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells the servers about itself and the device (request cookies, feedback).
 */
public class AppInfo {
    public static final boolean DEBUG = false;

    private static AppInfo instance;

    public String deviceId;
    public String clientId;
    public String versionName;
    public int versionCode;
    public String os;
    public String osVersion;
    public String language;
    public String channel;

    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
        }
        return instance;
    }

    public static AppInfo create(Context context) {
        AppInfo info = new AppInfo();
        // The client id is made once per installation and kept.
        info.clientId = PrefUtils.getString(context, "client_id", null);
        if (TextUtils.isEmpty(info.clientId)) {
            info.clientId = UUID.randomUUID().toString();
            PrefUtils.putString(context, "client_id", info.clientId);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID is kept only as its MD5 hash; when the platform gives none, deviceId
        // falls back to the client id.
        info.deviceId = TextUtils.isEmpty(androidId) ? info.clientId : DigestUtils.md5(androidId);
        PackageInfo packageInfo = getPackageInfo(context);
        // If the package lookup fails, versionName stays null and versionCode stays 0.
        if (packageInfo != null) {
            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
        }
        info.os = "Android";
        info.osVersion = Build.VERSION.RELEASE;
        // Locale.toString gives forms such as en_US.
        info.language = Locale.getDefault().toString();
        info.channel = ChannelUtils.getChannel(context);
        return info;
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // Returns an empty string instead of null when the package lookup fails.
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
