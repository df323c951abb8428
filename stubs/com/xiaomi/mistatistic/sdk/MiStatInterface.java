/* Stand-in for the MiStat statistics SDK (not served): records page starts, ends and events in the app log. */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiStatInterface {
    private static final Logger log = LoggerFactory.getLogger("MiStat");
    private static String currentPage;
    private static long pageStart;

    /**
     * Only writes a log line, and the context and appKey are ignored; the SDK itself sets up
     * collection and upload here.
     */
    public static void initialize(Context context, String appId, String appKey, String channel) {
        log.info("initialize appId={} channel={}", appId, channel);
    }

    public static synchronized void recordPageStart(Context context, String page) {
        currentPage = page;
        pageStart = SystemClock.elapsedRealtime();
        log.info("page start {}", page);
    }

    public static synchronized void recordPageEnd() {
        if (currentPage != null) {
            log.info("page end {} after {} ms", currentPage, SystemClock.elapsedRealtime() - pageStart);
            currentPage = null;
        }
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        log.info("event {}/{} {}", category, key, params);
    }
}
