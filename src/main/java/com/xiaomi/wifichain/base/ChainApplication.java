/*
 * Sets up process-wide services at startup and holds them in static fields: the app context,
 * logging, the API layer, a crash handler, push, a two-thread executor, the login flag and
 * statistics. Static getters create the main-thread handler, the WeChat API and the app info on
 * first use. The phone MAC is kept in memory with a copy in preferences.
 */
package com.xiaomi.wifichain.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.wifichain.common.api.ApiManager;
import com.xiaomi.wifichain.common.api.LoginManager;
import com.xiaomi.wifichain.common.app.AppInfo;
import com.xiaomi.wifichain.common.app.CrashHandler;
import com.xiaomi.wifichain.common.channel.ChannelUtils;
import com.xiaomi.wifichain.common.feedback.AppLogger;
import com.xiaomi.wifichain.common.feedback.PrefixedLogger;
import com.xiaomi.wifichain.common.util.PrefUtils;
import com.xiaomi.wifichain.module.push.PushManager;
import com.xiaomi.wifichain.storage.StoragePaths;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChainApplication extends Application {
    public static Context appContext;
    public static PushManager pushManager;
    public static long sessionStart = 0;
    /**
     * Starts false and is set to true only in init when LoginManager reports a login;
     * fetchLoginTip checks it.
     */
    public static boolean loggedIn;
    public static boolean debugMode = false;
    private static AppInfo appInfo;
    private static ThreadPoolExecutor executor;
    private static Handler mainHandler;
    private static IWXAPI wxApi;
    /**
     * Held in memory; "02:00:00:00:00:00" is treated like empty and triggers a reload from
     * preferences.
     */
    private static String phoneMac = null;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Works only after onCreate has built the executor; tasks beyond the two threads wait in its
     * unbounded queue in order.
     */
    public static void post(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void setPhoneMac(String mac) {
        // A real value is kept and saved; empty or "02:00:00:00:00:00" reads back the last saved
        // value, or that same default when none is saved.
        if (!TextUtils.isEmpty(mac) && !mac.equals("02:00:00:00:00:00")) {
            phoneMac = mac;
            PrefUtils.putString(appContext, "phone_mac", phoneMac);
        } else {
            phoneMac = PrefUtils.getString(appContext, "phone_mac", "02:00:00:00:00:00");
        }
    }

    public static IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }

    public static AppInfo getAppInfo() {
        // Created on the first call and cached.
        return appInfo != null ? appInfo : (appInfo = AppInfo.getInstance(appContext));
    }

    public static String getPhoneMac() {
        // Reloads from preferences whenever the held value is empty or the default.
        if (TextUtils.isEmpty(phoneMac) || phoneMac.equals("02:00:00:00:00:00")) {
            phoneMac = PrefUtils.getString(appContext, "phone_mac", "02:00:00:00:00:00");
        }
        return phoneMac;
    }

    private void init() {
        AppLogger.init(StoragePaths.getLogDir());
        ApiManager.init(this, new PrefixedLogger("Chain.account"));
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        pushManager = new PushManager(this);
        // Core and maximum sizes are both 2 with an unbounded queue, so the pool never grows past
        // two threads; by default the one-minute keep-alive does not apply to core threads.
        executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

        if (LoginManager.getInstance().isLoggedIn()) {
            loggedIn = true;
        }

        initStatistics();
    }

    private void initStatistics() {
        MiStatInterface.initialize(this, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", ChannelUtils.getChannel(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init, so anything that reads appContext during init sees it.
        appContext = this;
        init();
    }
}
