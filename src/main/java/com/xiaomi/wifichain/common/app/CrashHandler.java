package com.xiaomi.wifichain.common.app;

import android.content.Context;

import com.xiaomi.wifichain.common.feedback.AppLogger;

/**
 * Writes an uncaught exception to the app log, so feedback can upload it, then lets the handler
 * that was installed before deal with it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        AppLogger.error("Crash in thread " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
