/*
 * Turns the trailing arguments into a parameter map and records one count event named after the
 * key, under a fixed category.
 */
package com.xiaomi.wifichain.common.stat;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a statistics event with optional key/value pairs: report(key, "result", "ok").
 */
public class StatReporter {
    private static final String CATEGORY = "wifichain";

    public static void report(StatKey key, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Reads the arguments in pairs. An odd last argument has no value and is dropped, and a
        // repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        MiStatInterface.recordCountEvent(CATEGORY, key.name(), params);
    }
}
