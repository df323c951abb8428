/*
 * Static logging facade over SLF4J that funnels messages from the rest of the app into one logger
 * named by logTag. init must run before any other method, because every logging method ends up
 * calling appLogger without a null check. init first makes sure the log directory exists and then
 * creates the loggers. The level methods delegate to private xxxWithTag helpers that pick a logger
 * from a tag, and the public ones always pass logTag, so in practice all output goes through
 * appLogger.
 */
package com.xiaomi.wifichain.common.feedback;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLogger {
    private static Logger appLogger;
    private static Logger perfLogger;
    private final static Calendar calendar = Calendar.getInstance();

    /**
     * Read by init when the logger is created, and compared by every xxxWithTag helper at call
     * time, so reassigning it after init changes the comparison but not the name appLogger was
     * created with.
     */
    public static String logTag = "XmChain";
    public static String perfTag = "XmChainPerformance";

    private static Map<String, List<Long>> timings;

    /**
     * The directory is checked before the loggers are fetched; a failed mkdirs is only reported
     * through android.util.Log, so init still completes and the loggers are created either way.
     * Calling init again replaces the timings map.
     */
    public static void init(String logDir) {
        ensureLogDir(logDir);
        appLogger = LoggerFactory.getLogger(logTag);
        perfLogger = LoggerFactory.getLogger(perfTag);
        timings = new ConcurrentHashMap<String, List<Long>>();
    }

    /**
     * format uses SLF4J {} placeholders, e.g. infoFormat("id={}", 7) logs id=7.
     */
    public static void infoFormat(String format, Object arg) {
        appLogger.info(format, arg);
    }

    public static void errorFormat(String format, Object arg1, Object arg2) {
        appLogger.error(format, arg1, arg2);
    }

    public static void debug(String msg, Throwable t) {
        debugWithTag(logTag, msg, t);
    }

    public static void logThrowable(Throwable t) {
        errorWithTag(logTag, "Throwable", t);
    }

    public static void debug(String msg) {
        debugWithTag(logTag, msg, null);
    }

    /**
     * An empty tag, or one equal to logTag ignoring case (e.g. "xmchain" against "XmChain"),
     * reuses appLogger; any other tag gets its own SLF4J logger. The same choice is repeated in
     * errorWithTag, infoWithTag, traceWithTag and warnWithTag.
     */
    private static void debugWithTag(String tag, String msg, Throwable t) {
        Logger logger;
        if (TextUtils.isEmpty(tag) || logTag.equalsIgnoreCase(tag)) {
            logger = appLogger;
        } else {
            logger = LoggerFactory.getLogger(tag);
        }
        logger.debug(msg, t);
    }

    public static void infoFormat(String format, Object arg1, Object arg2) {
        appLogger.info(format, arg1, arg2);
    }

    public static void error(String msg, Throwable t) {
        errorWithTag(logTag, msg, t);
    }

    public static void error(String msg) {
        errorWithTag(logTag, msg, null);
    }

    private static void errorWithTag(String tag, String msg, Throwable t) {
        Logger logger;
        if (TextUtils.isEmpty(tag) || logTag.equalsIgnoreCase(tag)) {
            logger = appLogger;
        } else {
            logger = LoggerFactory.getLogger(tag);
        }
        logger.error(msg, t);
    }

    public static void info(String msg, Throwable t) {
        infoWithTag(logTag, msg, t);
    }

    public static void info(String msg) {
        infoWithTag(logTag, msg, null);
    }

    private static void infoWithTag(String tag, String msg, Throwable t) {
        Logger logger;
        if (TextUtils.isEmpty(tag) || logTag.equalsIgnoreCase(tag)) {
            logger = appLogger;
        } else {
            logger = LoggerFactory.getLogger(tag);
        }
        logger.info(msg, t);
    }

    public static void trace(String msg, Throwable t) {
        traceWithTag(logTag, msg, t);
    }

    public static void trace(String msg) {
        traceWithTag(logTag, msg, null);
    }

    private static void traceWithTag(String tag, String msg, Throwable t) {
        Logger logger;
        if (TextUtils.isEmpty(tag) || logTag.equalsIgnoreCase(tag)) {
            logger = appLogger;
        } else {
            logger = LoggerFactory.getLogger(tag);
        }
        logger.trace(msg, t);
    }

    public static void warn(String msg, Throwable t) {
        warnWithTag(logTag, msg, t);
    }

    public static void warn(String msg) {
        warnWithTag(logTag, msg, null);
    }

    private static void warnWithTag(String tag, String msg, Throwable t) {
        Logger logger;
        if (TextUtils.isEmpty(tag) || logTag.equalsIgnoreCase(tag)) {
            logger = appLogger;
        } else {
            logger = LoggerFactory.getLogger(tag);
        }
        logger.warn(msg, t);
    }

    /**
     * Only an absent path is created, together with any missing parents; success logs the path's
     * parent directory rather than the path itself.
     */
    private static void ensureLogDir(String logDir) {
        File logsDirFile = new File(logDir);
        if (!logsDirFile.exists()) {
            boolean isStorageExist = logsDirFile.mkdirs();
            if (!isStorageExist) { // the log dir could not be created
                Log.e("Error", "The Log Dir can not be created!");
            } else {
                Log.i("Success", "The Log Dir was successfully created! -" + logsDirFile.getParent());
            }
        }
    }
}
