package com.xiaomi.wifichain.common.api;

/**
 * Stored by ordinal, so new values go at the end.
 */
public enum AccountType {
    UNKNOWN,
    SYSTEM,
    LOCAL
}
