package com.xiaomi.wifichain.base;

/**
 * A simple interface for activities and fragment lifecycle implement it.
 */
public interface Lifecycle {
    /**
     * Neither base class does anything here; implementers override it as needed.
     */
    void onLifecycleReady();
}
