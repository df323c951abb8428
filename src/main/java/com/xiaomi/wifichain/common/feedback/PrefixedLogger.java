/*
 * Extends AccountLog with logD, logE, logI, logV and logW methods that forward into AppLogger; V
 * maps to trace and each other letter to the level with the same initial. Every message is rebuilt
 * as the prefix, then the tag in parentheses, then --- and the message, so prefix Acct, tag Net
 * and message ok give Acct ** (Net) --- ok. The tag only becomes text, and AppLogger still logs
 * everything under logTag. Each method returns 0.
 */
package com.xiaomi.wifichain.common.feedback;

import com.xiaomi.accountsdk.utils.AccountLog;

public class PrefixedLogger extends AccountLog {
    String prefix;

    public PrefixedLogger(String prefix) {
        // The separator is stored once here, so each call only concatenates.
        this.prefix = prefix + " ** ";
    }

    protected int logD(String tag, String message) {
        AppLogger.debug(prefix + "(" + tag + ") --- " + message);
        return 0;
    }

    protected int logD(String tag, String message, Throwable throwable) {
        AppLogger.debug(prefix + "(" + tag + ") --- " + message, throwable);
        return 0;
    }

    protected int logE(String tag, String message) {
        AppLogger.error(prefix + "(" + tag + ") --- " + message);
        return 0;
    }

    protected int logE(String tag, String message, Throwable throwable) {
        AppLogger.error(prefix + "(" + tag + ") --- " + message, throwable);
        return 0;
    }

    protected int logI(String tag, String message) {
        AppLogger.info(prefix + "(" + tag + ") --- " + message);
        return 0;
    }

    protected int logI(String tag, String message, Throwable throwable) {
        AppLogger.info(prefix + "(" + tag + ") --- " + message, throwable);
        return 0;
    }

    protected int logV(String tag, String message) {
        AppLogger.trace(prefix + "(" + tag + ") --- " + message);
        return 0;
    }

    protected int logV(String tag, String message, Throwable throwable) {
        AppLogger.trace(prefix + "(" + tag + ") --- " + message, throwable);
        return 0;
    }

    protected int logW(String tag, String message) {
        AppLogger.warn(prefix + "(" + tag + ") --- " + message);
        return 0;
    }

    protected int logW(String tag, String message, Throwable throwable) {
        AppLogger.warn(prefix + "(" + tag + ") --- " + message, throwable);
        return 0;
    }

    /**
     * With no message, the text ends at ---, and the throwable carries the detail.
     */
    protected int logW(String tag, Throwable throwable) {
        AppLogger.warn(prefix + "(" + tag + ") ---", throwable);
        return 0;
    }
}
