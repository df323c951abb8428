package com.xiaomi.wifichain.wifi.device;

import java.util.List;

/**
 * Called on the main thread with the neighbours a ScanHelper found, until the helper is stopped.
 */
public interface ScanListener {
    void onResult(List<ArpEntry> arpEntries);
}
