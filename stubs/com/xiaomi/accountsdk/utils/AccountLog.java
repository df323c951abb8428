/* Stand-in for the sign-in SDK (not served): a plain replacement written from the app's callers. */
package com.xiaomi.accountsdk.utils;

import android.util.Log;

/**
 * The SDK's logger: the static calls go to the instance set with setInstance (logcat until then).
 * Subclasses override the protected log methods to send the SDK's lines elsewhere.
 */
public abstract class AccountLog {
    private static volatile AccountLog instance = new AccountLog() {
    };

    public AccountLog() {
    }

    public static void setInstance(AccountLog log) {
        instance = log;
    }

    public static int d(String tag, String message) {
        return instance.logD(tag, message);
    }

    public static int d(String tag, String message, Throwable t) {
        return instance.logD(tag, message, t);
    }

    public static int e(String tag, String message) {
        return instance.logE(tag, message);
    }

    public static int e(String tag, String message, Throwable t) {
        return instance.logE(tag, message, t);
    }

    public static int i(String tag, String message) {
        return instance.logI(tag, message);
    }

    public static int v(String tag, String message) {
        return instance.logV(tag, message);
    }

    public static int w(String tag, String message) {
        return instance.logW(tag, message);
    }

    public static int w(String tag, String message, Throwable t) {
        return instance.logW(tag, message, t);
    }

    public static int w(String tag, Throwable t) {
        return instance.logW(tag, t);
    }

    protected int logD(String tag, String message) {
        return Log.d(tag, message);
    }

    protected int logD(String tag, String message, Throwable t) {
        return Log.d(tag, message, t);
    }

    protected int logE(String tag, String message) {
        return Log.e(tag, message);
    }

    protected int logE(String tag, String message, Throwable t) {
        return Log.e(tag, message, t);
    }

    protected int logI(String tag, String message) {
        return Log.i(tag, message);
    }

    protected int logI(String tag, String message, Throwable t) {
        return Log.i(tag, message, t);
    }

    protected int logV(String tag, String message) {
        return Log.v(tag, message);
    }

    protected int logV(String tag, String message, Throwable t) {
        return Log.v(tag, message, t);
    }

    protected int logW(String tag, String message) {
        return Log.w(tag, message);
    }

    protected int logW(String tag, String message, Throwable t) {
        return Log.w(tag, message, t);
    }

    protected int logW(String tag, Throwable t) {
        return Log.w(tag, t);
    }
}
