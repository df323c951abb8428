package com.xiaomi.wifichain.storage;

import ch.qos.logback.core.PropertyDefinerBase;

/**
 * Hands StoragePaths.getLogDir() to assets/logback.xml, which writes the app log there.
 */
public class LogDirProperty extends PropertyDefinerBase {
    @Override
    public String getPropertyValue() {
        return StoragePaths.getLogDir();
    }
}
